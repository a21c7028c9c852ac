package coldfusion.log;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The server's logs. Log4j's default configuration sends errors to the console.
 */
public class CFLogs {

    public static final Logger LICENSINGDATA_LOG = LogManager.getLogger("licensingdata");
}
