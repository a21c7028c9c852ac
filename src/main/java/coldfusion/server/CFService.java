package coldfusion.server;

/**
 * The running server.
 */
public class CFService {

    /**
     * The server's root folder: the system property server.root, or the working folder where it is
     * unset.
     */
    public static String getRoot() {
        return System.getProperty("server.root", System.getProperty("user.dir"));
    }
}
