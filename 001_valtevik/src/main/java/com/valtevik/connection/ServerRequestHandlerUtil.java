package com.valtevik.connection;

import com.valtevik.connection.operation.OperationType;
import com.valtevik.connection.operation.exception.ServerOperationException;
import com.valtevik.ui.MessagesProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedExceptionAction;
import java.util.Optional;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.io.TemporaryFilesFactory;
import ro.sync.security.Sandbox;

/**
 * Utility class used by the server request handlers.
 * 
 */
public class ServerRequestHandlerUtil {

  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(ServerRequestHandlerUtil.class);

	/**
	 * Private constructor.
	 */
	private ServerRequestHandlerUtil() {}

	/**
	 * A temporary location that is used by all server operations such as:
	 *  download sources, upload task package, show changes in editor tree view.
	 */
	private static File pluginTasksSourcesTempDir = null;
	/**
	 * Random number generator used to provide a unique suffix for temporary directory names. 
	 */
	private static Random tempDirNameSuffixGenerator  = null;
	
	 /**
   * Get a temporary location.
   *
   * @param operationType The operation that needs the temporary location.
   * @return The temporary location.
	 * @throws ServerOperationException If the temporary location cannot be loaded.
   */
  public static File getTasksSourcesTempDir(OperationType operationType) throws ServerOperationException {
    // Created lazily once and then shared by all operations. This check-then-set is not
    // synchronized.
    if (pluginTasksSourcesTempDir == null) {
      try {
        pluginTasksSourcesTempDir = TemporaryFilesFactory.createTempDir(
            "OxygenReviewPlugin", "");
      } catch (IOException e) {
        log.error(e.getMessage(), e);
        throw new ServerOperationException(operationType,
				MessagesProvider.getInstance().getMessage("temp_dir_for_task_cannot_be_created"), e,
            -1);
      }
    }

    return pluginTasksSourcesTempDir;
  }

  /**
	 * Generate a directory name that is unlikely to be used by another task.
	 * @param prefix Prefix than will be used in the resulting file.
	 * @return The directory name that is unlikely to be used by another task.
	 */
	public static String generateTemporaryDirName(String prefix) {
		// Init the generator at first usage.
		if (tempDirNameSuffixGenerator == null) {
			tempDirNameSuffixGenerator = new Random();
		}
		
		// Math.abs(Long.MIN_VALUE) stays negative, so that value is mapped to 0 to keep the suffix
		// free of a minus sign.
		long suffix = tempDirNameSuffixGenerator.nextLong();
		if (suffix == Long.MIN_VALUE) {
			suffix = 0;
		} else {
			suffix = Math.abs(suffix);
		}

		// Names are likely unique but not guaranteed, e.g. prefix "task" may give
		// "task4821937460918273".
		return prefix + Long.toString(suffix);
	}

	/**
	 * Get the response sent by server to the given URL connection.
	 * @param conn The URL connection.
	 * @return The response content.
	 * @throws Exception If the response cannot be obtained.
	 */
	public static String getResponseFromConnection(URLConnection conn) throws Exception {
		return openServerConnection(new URLConnectionExecutor<String>() {
			@Override
			public String openServerConnetion() throws IOException {
			  
			  // This code is run in a privileged context.
			  // Read response
        StringBuilder response = null;
        if (conn != null) {
  				response =  new StringBuilder();

  				// The response is read as UTF-8 whatever charset the server declares.
  				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
  				try {
      	    String inputLine = null;
      	    while ((inputLine = in.readLine()) != null) {
      				response.append(inputLine);
      				// Each line ends with '\n' whatever it ended with before, and the outer
      				// whitespace is trimmed.
      				response.append('\n');
      			}
  				} finally {
  				  try {
              in.close();
            } catch (IOException e) {
              log.warn(e.getMessage(), e);
            }
  				}
        }
  

        // Returns null for a null connection.
        return response == null? null : response.toString().trim();
      }
		});
	}

	 /**
   * Open an connection to the server and execute the specified operation
   *
   * @param executor The operation that will be executed on the given URL
   *
   * @return The operation response, if any.
   *
   * @throws Exception If the operation fails.
   */
  public static <T> T  openServerConnection(URLConnectionExecutor<T> executor) throws Exception  {
    T safeContextResult = null;
    boolean ranInSafeContext = false;

		// Found once by reflection; when absent, the operation runs without the sandbox context.
		Method method = getSafeConnectMethod();

    if (method != null) {
      try {
        safeContextResult = (T) method.invoke(null, new PrivilegedExceptionAction<T>() {
          @Override
          public T run() throws Exception {
            return executor.openServerConnetion();
          }
        });
        ranInSafeContext = true;
      }  catch (IllegalAccessException | IllegalArgumentException e) {
        // Access errors are only logged, then the operation runs directly below.
        log.error(e.getMessage(), e);
      } catch (InvocationTargetException e) {
        Throwable targetException = e.getTargetException();
        log.error(e.getMessage(), e);
        if (targetException instanceof Exception) {
          // The operation's own exception is rethrown unwrapped so callers see the real cause.
          throw (Exception) targetException;
        } else {
          throw new RuntimeException(targetException);
        }
      }
    }

    // Run the operation directly only when it did not run in the safe context; a null result
    // from there is returned as it is.
    return ranInSafeContext ? safeContextResult : executor.openServerConnetion();
	}

	private static Optional<Method> safeConnectMethod;
  /**
   * Find a method that allows to execute an server operation in safe context.
   *
   * @return The method to use.
   */
  private static Method getSafeConnectMethod() {
    // An empty Optional records a failed lookup, so the lookup and its error log happen only once.
    if (safeConnectMethod == null) {
      Method method = null;
      try {
        method = (Sandbox.class.getMethod(
            "runInSafeConnectContext", PrivilegedExceptionAction.class));
      } catch (NoSuchMethodException e) {
        log.error(e.getMessage(), e);
      }
      safeConnectMethod = Optional.ofNullable(method);
    }
    return safeConnectMethod.isPresent()? safeConnectMethod.get() : null;
  }

  /**
   * A generic interface that allows to implement URL connections actions.
   *
   *
   * @param <T> Operation return value.
   */
  public interface URLConnectionExecutor<T> {
    /**
     * Open a server connection and make the requests to the server.
     * 
     * @return The executor operation result, if any.
     * @throws Exception If the operation fails.
     */
    T openServerConnetion() throws Exception;
  }
}
