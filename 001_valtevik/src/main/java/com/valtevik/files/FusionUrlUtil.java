package com.valtevik.files;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.Equaler;
import ro.sync.basic.util.URLUtil;

/**
 * Utilities related to Fusion URLs.
 * 
 *
 */
public class FusionUrlUtil {
	
	/**
	 * Logger.
	 */
	private static final Logger log = LoggerFactory.getLogger(FusionUrlUtil.class);
	
	/**
	 * Task based Fusion protocol prefix.
	 */
	public static final String TASK_FUSION_PROTOCOL_PREFIX = "cft-";
	/**
	 * Project based Fusion protocol prefix.
	 */
	public static final String PROJECT_FUSION_PROTOCOL_PREFIX = "cfp-";

	/**
	 * Fusion browser URL path pattern. Group1 is the task ID and group 2 is the relative file
	 * path.
	 */
	public static final Pattern TASK_BROWSER_URL_FILE_PATH_PATTERN =
			Pattern.compile("/tasks/([^/]+)/edit/(.*)");

	/**
	 * Last project ID seen in a converted browser URL; used as a fallback when a project URL has
	 * no ID.
	 */
	private static String currentProjectId = null;

	/**
	 * Last branch seen; used as a fallback revision when a project URL has none.
	 */
	private static String currentBranch = null;

	public static void setCurrentProjectAndBranch(String projectId, String branch) {
		currentProjectId = projectId;
		currentBranch = branch;
	}
  /**
   * Checks for a task based Fusion protocol.
   * 
   * @param aProtocol The protocol to check.
   * 
   * @return <code>true</code> if the protocol is a task based Fusion protocol.
   */
  public static boolean isTaskFusionProtocol(String aProtocol) {
    // Throws if the protocol is null.
    return aProtocol.startsWith(TASK_FUSION_PROTOCOL_PREFIX);
  }
	
	/**
	 * Checks for a project based Fusion protocol.
	 * 
	 * @param aProtocol The protocol to check.
	 * 
	 * @return <code>true</code> if the protocol is a project based Fusion protocol.
	 */
	public static boolean isProjectFusionProtocol(String aProtocol) {
		return aProtocol.startsWith(PROJECT_FUSION_PROTOCOL_PREFIX);
	}

	/**
	 * Checks for any Fusion protocol.
	 *
	 * @param aProtocol The protocol to check.
	 *
	 * @return <code>true</code> if the protocol is a Fusion protocol.
	 */
	public static boolean isFusionProtocol(String aProtocol) {
		return aProtocol.startsWith(TASK_FUSION_PROTOCOL_PREFIX) || aProtocol.startsWith(PROJECT_FUSION_PROTOCOL_PREFIX);
	}

	/**
	 * Check if a URL belongs to a Fusion project.
	 * @param url The URL to check.
	 * @param projectId The project ID to check against.
	 * @return <code>true</code> if the URL belongs to the Fusion project with the given project ID.
	 */
	public static boolean isURLInProject(URL url, String projectId) {
		if(isProjectFusionProtocol(url.getProtocol())
		) {
			String pid = getProjectIdFromFusionProjectUrl(url);
			// A null ID on both sides counts as equal here.
			return Equaler.verifyEquals(pid, projectId);
		}
		return false;
	}

	/**
	 * Check if the 2 given Fusion project URLs have the same project ID.
	 * @param savedUrl URL corresponding to the project map.
	 * @param ditaMapUrl URL for which we need to find the related saved changes.
	 * @return <code>true</code> if the project IDs are the same.
	 */
	public static boolean areURLSInSameProject(URL savedUrl, URL ditaMapUrl) {
		if(isProjectFusionProtocol(savedUrl.getProtocol())
				&& isProjectFusionProtocol(ditaMapUrl.getProtocol())
		) {
			String savedUrlProjectId = getProjectIdFromFusionProjectUrl(savedUrl);
			String ditaMapUrlProjectId = getProjectIdFromFusionProjectUrl(ditaMapUrl);
			// Two URLs lacking a file part both give null and so compare equal.
			return Equaler.verifyEquals(savedUrlProjectId, ditaMapUrlProjectId);
		}
		return false;
	}
	/*
		Extracts the project ID from a Fusion project URL.
	 */
	private static String getProjectIdFromFusionProjectUrl(URL url) {
		// Project URL paths have the form /projectId/branch/file..., so the leading slash is
		// dropped first.
		String path = url.getPath().substring(1);

		String[] pathParts = path.split("/");
		String pid = null;
		// At least three parts are needed, so a URL with no file part yields null.
		if(pathParts.length >= 3) {
			pid = pathParts[0];
		}

		return pid;
	}

	public static String[] extractProjectIdAndBranch(URL url) {
		if (url == null || !isProjectFusionProtocol(url.getProtocol())) {
			return null;
		}

		try {
			String path = url.getPath();
			// A path of "" or "/" carries no project ID.
			if (path == null || path.length() < 2) {
				return null;
			}
			path = path.substring(1);
			String[] pathParts = path.split("/");
			// Only the ID and branch are required, unlike getProjectIdFromFusionProjectUrl which
			// also requires a file part.
			if (pathParts.length < 2) {
				return null;
			}
			String projectId = pathParts[0];
			String branch = pathParts[1];
			return new String[] { projectId, branch };
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.debug("Error extracting project ID and branch from URL: " + url, e);
			}
			return null;
		}
	}

	/**
	 * Converts the task browser URL to a Fusion URL.
	 * 
	 * @param browserUrl The task browser URL.
	 * 
	 * @return The Fusion URL.
	 * @throws MalformedURLException
	 */
	public static URL getFusionTaskUrlFromBrowserUrl(URL browserUrl) throws MalformedURLException {
	    return new URL(TASK_FUSION_PROTOCOL_PREFIX + browserUrl.toExternalForm());
	}
  /**
   * Converts a project API browser URL to a Fusion project URL.
   * The project ID is taken from the path, between the "/projects/" and "/workspaces" segments,
   * the branch from the "revision" query parameter and the file path from the "path" query parameter.
   *
   * @param browserUrl The project browser URL.
   * @return The Fusion URL.
   * @throws MalformedURLException Thrown if the browser URL is malformed.
   */
  public static URL getFusionProjectUrlFromAPIBrowserUrl(URL browserUrl) throws MalformedURLException {
		String path = browserUrl.getPath();
		
		int indexOfProjects = path.indexOf("/projects/");
    int indexOfWorkspaces = path.indexOf("/workspaces");
    
    // "/workspaces" must come after "/projects/", otherwise the substring for the ID would be
    // empty or reversed.
    if (indexOfProjects != -1 && indexOfWorkspaces != -1 && indexOfWorkspaces > indexOfProjects) {
      String protocol = browserUrl.getProtocol();
      String host = browserUrl.getHost();
			String query = browserUrl.getQuery();

			String pid = path.substring(indexOfProjects + "/projects/".length(), indexOfWorkspaces);
			// Converting a URL also records its project and branch as current for later fallbacks.
			currentProjectId = pid;

			// Without a revision the last branch seen is used, and without a path the file part is empty.
			String revision = currentBranch;
			String filePath = "";
			if (query != null) {
				// Parameter values other than path are not decoded; revision is used as it
				// appears.
				String[] queryParts = query.split("&");
				for (String queryPart : queryParts) {
					if(queryPart.startsWith("revision=")) {
						revision = queryPart.substring("revision=".length());
						currentBranch = revision;
						
					} else if(queryPart.startsWith("path=")) {
						// We need to decode the file path
						filePath = URLDecoder.decode(queryPart.substring("path=".length()), StandardCharsets.UTF_8);
						// And encode it again to match Oxygen's encoding when opening dita files.
						String[] pathSegments = filePath.split("/");

						// Re-encoding each segment keeps slashes as separators while escaping the
						// rest; "a b/c.dita" becomes "a+b/c.dita".
						StringBuilder encodedPath = new StringBuilder();
						for (String segment : pathSegments) {
							// Skip the empty segments to avoid double slashes
							if (!segment.isEmpty()) {
								if (encodedPath.length() > 0) {
									encodedPath.append("/");
								}
								encodedPath.append(URLEncoder.encode(segment, StandardCharsets.UTF_8));
							}
						}
						filePath = encodedPath.toString();
					}
				}
			}
			StringBuilder newURL = new StringBuilder(PROJECT_FUSION_PROTOCOL_PREFIX).append(protocol);
			newURL.append("://").append(host).append('/').append(pid).append('/').append(revision);
			newURL.append('/').append(filePath);

	    return new URL(newURL.toString());
    }
    throw new MalformedURLException("The URL path does not contain the required /projects/ and /workspaces/ segments.");
	}

	public static URL getFusionProjectUrlFromCFBrowserUrl(URL browserUrl) throws MalformedURLException{
		// Expected path: /workspace/projectId/branch/publication/skipped/file segments.
		String path = browserUrl.getPath().substring(1); //removes the leading '/'
		String[] pathParts = path.split("/");
		// pathParts[0] = "workspace"
		// pathParts[1] = projectId
		// pathParts[2] = branch
		// pathParts[3] = "publication"
		// pathParts[4] = not used
		// pathParts[5..] = filePath segments
		if (pathParts.length >= 6 && "workspace".equals(pathParts[0])) {
			// Checked only after the length and first segment match, so a different message
			// reports a missing publication part.
			if (!"publication".equals(pathParts[3])) {
				throw new MalformedURLException("The URL path does not contain the required /publication/ segment.");
			}

			String protocol = browserUrl.getProtocol();
			String host = browserUrl.getHost();
			String pid = pathParts[1];
			currentProjectId = pid;
			String revision = pathParts[2];
			currentBranch = revision;
			String filePath = "";
			StringBuilder encodedPath = new StringBuilder();
			// Each segment starts with "/", so filePath is empty or begins with a slash and is
			// appended directly.
			for (int i = 5; i < pathParts.length; i++) {
				String decoded = URLDecoder.decode(pathParts[i], StandardCharsets.UTF_8);
				encodedPath.append("/");
				encodedPath.append(URLEncoder.encode(decoded, StandardCharsets.UTF_8));
			}
			filePath = encodedPath.toString();
			StringBuilder newURL = new StringBuilder(PROJECT_FUSION_PROTOCOL_PREFIX).append(protocol);
			newURL.append("://").append(host).append('/').append(pid).append('/').append(revision);
			newURL.append(filePath);
			return new URL(newURL.toString());
		}
		throw new MalformedURLException("The URL path does not contain the required /workspace/ segment.");
	}

	/**
	 * Converts a Fusion project URL to a browser URL.<br></br>
	 * The project URL path has the form: /projectId/branch/filePath.<br></br>
	 * The browser URL has the form: /api/oxygen/projects/projectId/workspaces/file?path=filePath&amp;revision=branch<br></br>
	 *
	 * @param projectUrl The Fusion project URL.
	 * @param commitMessage The commit message to add to the URL, may be null.
	 * @return The browser URL.
	 * @throws MalformedURLException Thrown if the browser URL cannot be built.
	 */
	public static URL getBrowserUrlFromFusionProjectUrl(URL projectUrl, String commitMessage) throws MalformedURLException {
		String protocol = projectUrl.getProtocol();
		String host = projectUrl.getHost();

		// The inverse of the project URL layout: /projectId/branch/file segments.
		String path = projectUrl.getPath().substring(1);
		String pid = null;
		String revision = null;

		String[] pathParts = path.split("/");
		// pathParts[0] = projectId
		// pathParts[1] = branch
		// pathParts[2..] = filePath segments

		if (pathParts.length >= 3) {
			pid = pathParts[0];
			revision = pathParts[1];
			// Path without static parts.
			path = path.substring(pid.length() + revision.length() + "//".length());
		}

		// We need to decode the file path
		String[] pathSegments = path.split("/");

		StringBuilder decodedPath = new StringBuilder();
		for (String segment : pathSegments) {
			// Skip the empty segments to avoid double slashes
			if (!segment.isEmpty()) {
				if (decodedPath.length() > 0) {
					decodedPath.append("/");
				}
				// Segments are decoded first so the whole path can be encoded once below, which
				// also encodes the slashes as %2F.
				decodedPath.append(URLDecoder.decode(segment, StandardCharsets.UTF_8));
			}
		}
		path = decodedPath.toString();
		// And encode it again to match Fusion's encoding.
		path = URLEncoder.encode(path, StandardCharsets.UTF_8);

		String projectIdToUse = (pid != null) ? pid : currentProjectId;

		// Fails only when neither the URL nor an earlier conversion supplied a project ID.
		if (projectIdToUse == null) {
			throw new MalformedURLException("Project ID is null. Cannot construct browser URL.");
		}

		StringBuilder newURL = new StringBuilder();
		// Strips the "cfp-" prefix to recover the original protocol, e.g. "cfp-https" becomes
		// "https".
		newURL.append(protocol.substring(PROJECT_FUSION_PROTOCOL_PREFIX.length())).append("://");
		newURL.append(host).append("/api/oxygen/projects/").append(projectIdToUse);
		newURL.append("/workspaces/file?path=").append(path);

		// Set revision = current branch if revision is null
		if (revision != null || currentBranch != null) {
			 newURL.append("&revision=").append(revision == null ? currentBranch : revision);
		}
		if (commitMessage != null && !commitMessage.isEmpty()) {
			newURL.append("&commitMessage=").append(URLUtil.encodeURIComponent(commitMessage));
		}
		return new URL(newURL.toString());
	}

	/**
	 * Checks for the correct task path format.
	 * 
	 * @param browserUrl The browser URL.
	 * @return <code>true</code> if the URL path matches the task browser URL path pattern.
	 */
	public static boolean hasCorrectTaskPathFormat(URL browserUrl) {
		Matcher matcher = TASK_BROWSER_URL_FILE_PATH_PATTERN.matcher(browserUrl.getPath());
		// The whole path must match, so extra leading segments before /tasks/ fail.
		return matcher.matches();
	}

	/**
	 * ETags cached in memory, by URL.
	 */
	private static Map<URL, String> etags = new HashMap<>();

	/**
	 * Cache the ETag for a given URL.
	 * @param url      The URL to cache the ETag for.
	 * @param etag    The ETag value to cache.
	 */
	public static void cacheETag(URL url, String etag) {
		etags.put(url, etag);
	}
	/**
	 * Get the cached ETag for a given URL.
	 * @param url The URL to get the cached ETag for.
	 * @return The cached ETag, or null if there is none.
	 */
	public static String getCachedETag(URL url) {
		return etags.get(url);
	}

	/**
	 * Check if the resource at the given URL has been modified since the last ETag was cached.
	 * @param url The URL to check.
	 * @return true if the resource has been modified, false otherwise.
	 */
	public static boolean isModified(URL url) {
		try {
			// ETags are keyed by the browser URL, so the same conversion must be used when caching
			// them.
			URL browserURL = getBrowserUrlFromFusionProjectUrl(url, null);
			String cachedETag = getCachedETag(browserURL);

			// Without a cached ETag there is nothing to compare, so the resource is assumed
			// unchanged.
			if (cachedETag == null) {
				// No ETag cached, consider it not modified.
				return false;
			}

			String newETag = null;
			try {
				// The ETag is read through the project URL, while the cached one is keyed by its
				// browser URL.
				URLConnection connection = url.openConnection();
				newETag = connection.getHeaderField("ETag");
			} catch (Exception e) {
				// Connection failures also count as not modified.
				return false;
			}
			// A response with no ETag header counts as modified when an ETag was cached.
			return !cachedETag.equals(newETag);
		} catch (IOException e) {
			log.error("Error checking if the resource was modified: {}", e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Updates the project URL to the current project and branch.
	 *
	 * @param oldURL           the original URL
	 * @param currentProjectID the current project ID
	 * @param currentBranchName the current branch name
	 * @return the updated URL, or null if an error occurs or if the URL is already up-to-date
	 */
	public static URL getUpdatedProjectFileURL(URL oldURL, String currentProjectID, String currentBranchName) {
		try {
			String urlString = oldURL.toExternalForm();
			// Replace the branch in the old URL with the current branch. The project ID is the first
			// segment of the path, so it is searched after the host.
			int index = urlString.indexOf("/" + currentProjectID + "/", urlString.indexOf("://") + 3);
			if (index == -1) {
				return null; // Not a file of the project
			}
			index += currentProjectID.length() + 2;
			// Searching from index + 1 finds the slash after the old branch.
			String newURL = urlString.substring(0, index) + currentBranchName + urlString.substring(urlString.indexOf("/", index + 1));
			if (newURL.equals(urlString)) {
				return null; // No change needed
			}
			return new URL(newURL);
		} catch (MalformedURLException e) {
			log.error("Error updating project file URL: {}", e.getMessage(), e);
			return null;
		}
	}

	public static String getLocalPathFromFusionProjectURL(URL projectUrl) {
		String path = projectUrl.getPath().substring(1);
		// Skips the first two segments, project ID and branch; "/p/b/dir/a.dita" gives
		// "dir/a.dita".
		int index = path.indexOf("/", path.indexOf("/") + 1);
		// Null when there is no file part after the branch.
		if (index != -1 && index + 1 < path.length()) {
			return path.substring(index + 1);
		}
		return null;
	}
}
