package platform;

import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class OQResourceDefinition implements OQSerialize.OQSerializeInfo {

	// Type definitions
	public static enum OQLoadPolicy {
		OnDemand,
		Background,
		Startup
	}
	public static enum OQCachePolicy {
		None,
		Normal,
		Change,
		Expiry,
		ChangeOrExpiry,
		Permanent
	}
	public static enum OQConnectivityRequired {
		None,
		NetworkCacheOK,
		Network,
		WiFiCacheOK,
		WiFi
	}
	public static enum OQResourceType {
		Normal,
		Image
	}

	/**
	 * Sets every policy and the properties table, so an instance rebuilt from a property list with
	 * missing keys still has usable defaults.
	 */
	OQResourceDefinition() {
		// OQResourceDefinition constructor which creates objects for all collections
		this.resourceType = OQResourceDefinition.DEFAULT_RESOURCE_TYPE;
		this.properties = new Hashtable<>();
		this.loadPolicy = OQResourceDefinition.DEFAULT_LOAD_POLICY;
		this.cachePolicy = OQResourceDefinition.DEFAULT_CACHE_POLICY;
		this.connectivityRequired = OQResourceDefinition.DEFAULT_CONNECTIVITY_REQUIRED;
	}

	@Override
	public ArrayList<String> serializableProperties() {
		// Serializer and equality checks read these names by key path; the cache fields are not
		// listed, so they are neither saved nor compared.
		return new ArrayList<String>(Arrays.asList("uid", "dataUrl", "resourceType",  "properties", "loadPolicy","cachePolicy", "connectivityRequired", "lastModified", "expiry"));
	}

	// uid is a unique resource id
	public String uid;

	// Common
	public OQResourceType resourceType;
	public OQURL dataUrl;

	public Hashtable<String, Object> properties;

	/* Note: The OQResourceDefinition has a number of vestigial properties
	 * from OQRM1 which are retained here in case of future functional requirements.
	 * These properties are marked with the comment "// OQRM1" to indicate this.
	 */

	// OQRM1
	public OQLoadPolicy loadPolicy;
	public OQCachePolicy cachePolicy;
	public OQConnectivityRequired connectivityRequired;
	public Date lastModified;
	public Double expiry;

	// Implementation - path comes from the resource manager's cachePathForPolicy for remote resources, or from the file URL if local
	// Set up by isCached
	public Boolean cached;  // Has this file been cached
	public Long cacheSize;  // Size of file
	public String cachePath;  // The path the resource is cached at
	public Date cacheDate;  // The date the cached resource was generated
	public String cacheName;
	public Boolean cacheChecked;

	public static final String kOQCacheDir = "oqcache"; // Directory in caches folder used to cache data which does not need to persist
	public static final String kOQCachePermanent= "oqcache_perm"; // Directory in caches folder used to cache data which needs to persist
	public static final String kOQImageFolder = "%s/Images/%s"; // Used to reference image resources

	// Defaults

	public static final OQResourceDefinition.OQLoadPolicy DEFAULT_LOAD_POLICY = OQLoadPolicy.OnDemand;
	public static final OQResourceDefinition.OQCachePolicy DEFAULT_CACHE_POLICY = OQCachePolicy.Normal;
	public static final OQResourceDefinition.OQConnectivityRequired DEFAULT_CONNECTIVITY_REQUIRED = OQConnectivityRequired.NetworkCacheOK;
	public static final OQResourceDefinition.OQResourceType DEFAULT_RESOURCE_TYPE = OQResourceType.Normal;

	/* Description */

	public String description() {
		return OQSerialize.oqDescription(this);
	}

	/* Properties and methods to support iOS OQURLDefinition interface */

	public boolean isLocal() {
		return this.dataUrl.urlString.startsWith("file://");
	}

	/**
	 * Refreshes cacheChecked, cacheSize, cacheDate, cachePath and cached on every call; when
	 * nothing is found, size, date and path end up null.
	 */
	public boolean isCached() {

		// Check whether the resource is available, either as a bundled asset or as a file

		Long cacheSize = 0L;
		Date cacheDate = null;
		String cachePath = null;
		boolean isCached = false;
		boolean checkCache = true;

		// Populate the cache name from our data URL
		cacheName = this.dataUrl.urlString;

		// Resolve macros, but only if there are any
		OQMacroManager mm = OQMacroManager.sharedInstance();
		if (mm.hasMacro(cacheName)) {
			cacheName = mm.resolveMacro(cacheName);
		}

		if (isLocal()) {
			if (this.dataUrl.urlString.startsWith("file://#")) { // Bundled asset
				String assetName = this.dataUrl.urlString.replace("file://#/", "");
				try {
					List<String> assets = Arrays.asList(OQApp.resources().getAssets().list(""));
					if (assets.contains(assetName)) {
						// Use the app's install date as the asset date
						PackageInfo packageInfo = OQApp.context().getPackageManager().getPackageInfo("package.name", 0);
						cacheDate = new Date(packageInfo.firstInstallTime);
						AssetFileDescriptor assetFd = OQApp.context().getAssets().openFd(assetName);
						cacheSize = assetFd.getLength();
						assetFd.close();
						isCached = true;
					}
				} catch (Exception e) {
					OQLog.logException(e);
				}
				this.cacheChecked = true;
				// Assets have no file path, so the file check below is skipped and cachePath stays
				// null.
				checkCache = false;
			} else {
				// Normal local data URL
				cachePath = OQURL.pathForFileUrlString(this.dataUrl.urlString);
			}
		} else {
			cachePath = OQApp.resourceManager().cachePathForPolicy(cachePolicy, cacheName);
		}

		if (checkCache) {
			this.cacheChecked = true;
			File cacheFile = new File(cachePath);

			if (cacheFile.exists()) {
				cacheSize = cacheFile.length();
				cacheDate = new Date(cacheFile.lastModified());
				isCached = true;
			} else {
				cacheSize = null;
				cacheDate = null;
				isCached = false;
				cachePath = null;
			}
		}

		this.cacheSize = cacheSize;
		this.cacheDate = cacheDate;
		this.cachePath = cachePath;
		this.cached = isCached;
		return isCached;
	}

	public void resetCacheCheck() {
		this.cacheChecked = false;
	}

	public boolean originalHasChangedSince(Date date) {
		// Local
		if (isLocal()) {
			if (!isCached()) {
				OQLog.logCritical("Unable to locate local file: %s", dataUrl.urlString);
				return true;
			}
			// Only a strictly later date counts as a change; equal times are unchanged.
			if (cacheDate.after(date)) {
				return true;
			} else {
				return false;
			}
		} else {
			return OQApp.resourceManager().urlHasChangedSince(this.dataUrl.urlString, date);
		}
	}

	public boolean isExpired() {
		// Runs isCached first so cacheDate is current for the policy checks below.
		if (!isCached()) {
			return true;
		}

		switch (cachePolicy) {
			case None:
				return true;
			case Permanent:
				return false;
			case Normal:
				return false;
			case Expiry:
				// Expiry is in seconds and dates in milliseconds, so expiry 60.0 expires once the
				// cache is more than 60000 ms old; expiry must be set for Expiry and
				// ChangeOrExpiry.
				return (new Date().getTime() - cacheDate.getTime() > (expiry*1000));
			case Change:
				return originalHasChangedSince(cacheDate);
			case ChangeOrExpiry:
				if (originalHasChangedSince(cacheDate)) {
					return true;
				} else {
					return (new Date().getTime() - cacheDate.getTime() > (expiry*1000));
				}
		}
		return false;
	}

}
