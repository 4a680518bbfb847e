/*
 * Runs a one-shot background sync that keeps a hybrid app's native package, local database schema,
 * H5 pages and business files in line with a server. doInBackground first checks the app version
 * and the optional signing app, and either of these can start an install and end the sync early.
 * It then compares a server timestamp with the last sync time, aligns tables, downloads pages (as
 * one zip on API 24+ or file by file), and downloads business files. The version check must run
 * before needsSync, because it fills the shared appVer JSON that needsSync reads. Progress flows
 * through publishProgress to an IProgressNotifier on the UI thread.
 */
package com.taldalin.hybrid.sync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;

import com.taldalin.hybrid.activity.PreludeActivity;
import com.taldalin.hybrid.orm.DBMeta;
import com.taldalin.hybrid.service.LogicMapper;
import com.taldalin.hybrid.service.PathMapper;
import com.taldalin.hybrid.service.SqlMapper;
import com.taldalin.hybrid.util.CommUtil;
import com.taldalin.hybrid.util.LogUtil;
import com.taldalin.hybrid.util.UnzipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Returns true only when every sync step finished and the new timestamp was saved, and false when
 * the sync was skipped, ended early for an install, or failed with any exception.
 */
public class SyncDBAndPagesTask extends AsyncTask<SyncParam, Integer, Boolean> {

	private Context context;
	private IProgressNotifier progressNotifier;
	/**
	 * Server timestamp chosen by needsSync and saved at the end of doInBackground as the new
	 * last-sync time.
	 */
	private Date newModifiedDate;
	
	/**
	 * Preference key, stored under the app id, that holds the last-sync time as epoch milliseconds
	 * in a string.
	 */
	public static String UPDATE_MOST_RECENT_TIME = "UPDATE_MOST_RECENT_TIME";

	public static final int MAX_REQUEST_TIMES = 5;

	/**
	 * Failed version-check attempts so far; appNeedsUpdate keeps retrying while this is at most
	 * MAX_REQUEST_TIMES.
	 */
	private int appVerTimes;
	
	/**
	 * Version JSON from the last successful version check; it stays null if the check never
	 * succeeded, and needsSync then skips the sync.
	 */
	private JSONObject appVer;
	
	public SyncDBAndPagesTask(Context context, IProgressNotifier pn) {
		this.context = context;
		this.progressNotifier = pn;
		this.appVerTimes = 0;
		this.appVer = null;
	}


	/**
	 * Step order matters: the two install checks return false before any download, and the mapper
	 * reloads come after the business files they read.
	 */
	@Override
	protected Boolean doInBackground(SyncParam... params) {
		try {
			SyncParam sp = params[0];
			 // When no check URL is given, one is built from the update URL; an explicit empty
			 // string turns the version check off, which also leaves appVer null.
			 if (sp.getAppVerCheckUrl() == null)
				 sp.setAppVerCheckUrl(sp.getAppUpdateUrl() + "/rs/dir/version");
             if (sp.getAppVerCheckUrl().length() != 0 && appNeedsUpdate(sp.getAppVerCheckUrl())) {
                 updateApp(sp.getAppUpdateUrl());
                 return false;
             }
             // 获取签名供应商安装包名
             String signPackageName = CommUtil.getSharedPreference(context, "signPackageName");
			 // 签名服务共支持可选
             if (CommUtil.getSharedPreference(context, "hasSign")!=null && "true".equals(CommUtil.getSharedPreference(context, "hasSign")) && !SyncAPKHelper.CheckInstall(context, signPackageName)) {
            	 String signAPKName = CommUtil.getSharedPreference(context, "signAPKName");
            	 SyncAPKHelper.downloadSignAPKBackground(context, signAPKName);
            	 return false;
			 }
			if (!needsSync(sp.getLastUpdateTime()))
				return false;
			if (sp.getEntities() != null && !"".equals(sp.getEntities().trim())
					&& sp.getDbMetaUrl() != null	&& !"".equals(sp.getDbMetaUrl().trim()))
				alignDB(sp.getDbMetaUrl(), sp.getEntities());
			LogUtil.d("doInBackground", "当前系统版本:" + Build.VERSION.SDK_INT);
			Boolean updateFile = false;
			// Zip pages are tried only on API 24+; on older devices, or when no zip is found,
			// updateFile stays false and pages are synced one by one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
				if(sp.getZipWWWRoot()!=null){
					updateFile = alignH5PagesZIP(
							sp.getDirUrl()
									+ URLEncoder.encode(sp.getZipWWWRoot()).replace(
									"+", "%20"), sp.getZipWWWRoot()
									, sp.getLocalPathRoot() + "www/", sp.getFileDownloadUrl());
				}
			}
			if (!updateFile)
				alignH5Pages(
						sp.getDirUrl()
								+ URLEncoder.encode(sp.getRemoteWWWRoot()).replace(
										"+", "%20"), sp.getRemoteWWWRoot(),
								sp.getLocalPathRoot() + "www/", sp.getFileDownloadUrl());
			if (sp.getRemoteBzRoot() != null && !"".equals(sp.getRemoteBzRoot().trim())) {
				alignSqlAndBz(sp.getDirUrl()
						+ URLEncoder.encode(sp.getRemoteBzRoot()).replace("+",
						"%20"), sp.getRemoteBzRoot(),
						sp.getLocalPathRoot(), sp.getFileDownloadUrl());
				// Reloaded only after business files changed, so the mappers read the new local
				// files.
				SqlMapper.loadMap(context);
				LogicMapper.loadMap(context);
				PathMapper.loadMap(context);
			}

			// A fixed fallback keeps the save below from failing when needsSync set no date.
			if(newModifiedDate == null)
				newModifiedDate = new Date(70,1,1);
			CommUtil.savePreference(context, sp.getAppId(), UPDATE_MOST_RECENT_TIME, newModifiedDate.getTime() + "");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Downloads the APK, hands it to the system installer and ends the process, so the caller's
	 * return after this line is reached only if this method throws.
	 */
	private void updateApp(String appUpdateUrl) throws Exception {
		String apkName ;
		// The APK name comes from the "apkName" preference; an empty value falls back to
		// "update.apk".
		if("".equals(CommUtil.getSharedPreference(context, "apkName"))){
			 apkName="update.apk";
		}else{
			 apkName = CommUtil.getSharedPreference(context, "apkName");
		}
		HttpGet getMethod = new HttpGet(appUpdateUrl + "/" + apkName);
		HttpClient httpClient = CommUtil.getTimeoutHttpClient();
		HttpResponse res = httpClient.execute(getMethod);
		int code = res.getStatusLine().getStatusCode();
		if (code != 200) {
			throw new Exception("下载安装包出错，状态码" + code);
		}
		String fileName = "";
		String PATH = Environment.getExternalStorageDirectory() + "/safecheck";
		File file = new File(PATH);
		file.mkdirs();
		File outputFile = new File(file, apkName);
		fileName = outputFile.getAbsolutePath();

		// Any earlier download with the same name is removed first so that the file holds only
		// this response.
		if (outputFile.exists()) {
			outputFile.delete();
		}
		FileOutputStream fos = new FileOutputStream(outputFile);
		InputStream is = res.getEntity().getContent();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = is.read(buffer)) != -1) {
			fos.write(buffer, 0, len);
		}
		fos.flush();
		fos.close();
		is.close();
		this.fileName=fileName;

		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			Uri uri = FileProvider.getUriForFile(this.context, "com.taldalin.hybridwork.provider", new File(fileName));
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
		} else {
			intent.setDataAndType(Uri.fromFile(new File(fileName)), "application/vnd.android.package-archive");
		}
		context.startActivity(intent);

		// 启动安装后退出当前程序
		System.exit(-1);

	}

	/**
	 * Absolute path of the last downloaded APK, set by updateApp and read by onActivityResult.
	 */
	private String fileName="";
	// 权限问题
	@RequiresApi(api = Build.VERSION_CODES.O)
	private boolean isHasInstallPermissionWithO(Context context) {
		if (context == null) {
			return false;
		}
		return context.getPackageManager().canRequestPackageInstalls();
	}

	// 权限问题
	@RequiresApi(api = Build.VERSION_CODES.O)
	private void startInstallPermissionSettingActivity(Context context) {
		if (context == null) {
			return;
		}
		Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES); //注意这个是8.0新API
		((Activity)context).startActivityForResult(intent, 1);
	}

	/**
	 * On RESULT_OK builds an install intent for the APK path stored in fileName, so it depends on
	 * updateApp having run first.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			Uri uri = FileProvider.getUriForFile(this.context, "com.taldalin.hybridwork.provider", new File(fileName));
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
		}
	}



	/**
	 * 应用是否需要更新
	 */
	private boolean appNeedsUpdate(String appVerCheckUrl) {
		if(appVerTimes>MAX_REQUEST_TIMES){
			PreludeActivity.getVersionErr = true; 
			return false;
		}
		
		try {
        HttpGet getMethod = new HttpGet(appVerCheckUrl);
        HttpClient httpClient = CommUtil.getTimeoutHttpClient();
        HttpResponse response = httpClient.execute(getMethod);
        int code = response.getStatusLine().getStatusCode();
        if (code == 200) {
            String results = EntityUtils.toString(response.getEntity(), "UTF8");
            appVer = new JSONObject(results);
            String appVerName ="";
            // The JSON key for the server version comes from the "appVer" preference, and the
            // literal key "appVer" is used when that preference is empty.
            if("".equals(CommUtil.getSharedPreference(context, "appVer"))){
            	appVerName ="appVer";
            }else{
            	appVerName = CommUtil.getSharedPreference(context, "appVer");
            }
            int serverVersion = appVer.getInt(appVerName);
            int versionCode = CommUtil.getVersionCode(context);
			PreludeActivity.getVersionErr = false; 
			PreludeActivity.needUpdate = ((versionCode < serverVersion));
			// Stores the installed version code so that other code can read it later.
			CommUtil.setSharedPreference(context, "f_appVer",String.valueOf(versionCode));
            return versionCode < serverVersion;
        }else{
        	appVerTimes++;
			Thread.sleep(3000);
        	return appNeedsUpdate(appVerCheckUrl);
        }	
		} catch (Exception e) {
			appVerTimes++;
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e1) {
			}
			return appNeedsUpdate(appVerCheckUrl);
		}
	
	}


	protected void alignSqlAndBz(String dirUrl, String remoteBzRoot, String localPathRoot, String fileDownloadUrl) throws Exception{
		// Listing and download URLs are rewritten to the dir2 endpoint, e.g. ".../rs/dir?x=1"
		// becomes ".../rs/dir2", and in the download URL everything from the first "dir" is
		// replaced.
		dirUrl = dirUrl.replaceFirst("dir\\?.*$", "dir2");
		fileDownloadUrl = fileDownloadUrl.replaceFirst("dir.*$", "dir2");
		HttpGet getMethod = new HttpGet(dirUrl);
		HttpClient httpClient = CommUtil.getTimeoutHttpClient();
		HttpResponse res = httpClient.execute(getMethod);
		int code = res.getStatusLine().getStatusCode();
		if (code == 200) {
			SyncFileHelper.makeRootDir(localPathRoot + "sqls/");
			SyncFileHelper.makeRootDir(localPathRoot + "logics/");
			String result = EntityUtils.toString(res.getEntity(), "UTF-8");
			// The listing is "name,md5" entries split on "|"; the -1 limit keeps trailing empty
			// entries.
			String files[] = result.split("\\|", -1);
			int i = 0, n = files.length;
			for (String file : files) {
				LogUtil.d("同步业务文件", "同步文件:" + file);
				
				// Business files fill progress 60 to 100; with n = 4, the values are 60, 70, 80,
				// 90 and then 100.
				publishProgress(60 + i * 40 / n);
				i++;
				// Only entries whose path names an sqls, logics, path(s) folder or one of the
				// three mapping XML files are downloaded, and other entries are skipped.
				if (file.contains("sqls/") || file.contains("paths/") || file.contains("logics/") || file.contains("sql.xml,") 
						|| file.contains("logic.xml,") || file.contains("path.xml,")) {
					updateFile2(file, remoteBzRoot, localPathRoot, fileDownloadUrl);
				} else if (file.contains("\\sqls\\") || file.contains("\\logics\\") || file.contains("\\path\\") || file.contains("\\paths\\")) {
					updateFile2(file, remoteBzRoot, localPathRoot, fileDownloadUrl);
				} else if (file.contains("/sqls/") || file.contains("/logics/") || file.contains("/path/") || file.contains("/paths/")) {
					updateFile2(file, remoteBzRoot, localPathRoot, fileDownloadUrl);
				}			
			}
			LogUtil.d("同步MD5文件", "同步文件:MD5");
			// The whole listing is handed to MD5Manager, including entries that were skipped.
			MD5Manager.getInstance().saveMd5(result);
			publishProgress(100);
		} else {
			throw new Exception("同步文件出错。");
		}
	}

	@SuppressLint("SimpleDateFormat")
	private boolean needsSync(String lastModifiedTime) throws Exception {
		
		if(appVer == null) return false;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String version;
		if("".equals(CommUtil.getSharedPreference(context, "hybrid_version"))){
			version = "hybrid_version";
		}else{
			version = CommUtil.getSharedPreference(context, "hybrid_version");
		}
		String hybrid;
		// On first run nothing is stored yet, so the current time is used as the fallback date.
		if("".equals(CommUtil.getSharedPreference(context, "f_hybrid_version"))){
			//第一次安装加载的时候 新获取一个当前系统时间  避免第一次加载的进不去
			hybrid = sdf.format(new Date());
		}else{
			hybrid = CommUtil.getSharedPreference(context, "f_hybrid_version");
		}
		if(appVer.has(version)){
			newModifiedDate = sdf.parse(appVer.getString(version));
		}else{
			//判断是否存在该key  不存在的话就用上一次的
			newModifiedDate = sdf.parse(hybrid);
		}
		CommUtil.setSharedPreference(context,"f_hybrid_version",sdf.format(newModifiedDate));
		// With no previous sync time, the sync always runs.
		if(lastModifiedTime == null) {
			PreludeActivity.needUpdate = true;
			return true;
		}
		LogUtil.d("Async server timestamp", appVer.optString(version));
		LogUtil.d("Async client timestamp", sdf.format(new Date(Long.parseLong(lastModifiedTime))));
		// Syncs only when the stored time is strictly before the server time, so equal times skip
		// the sync.
		boolean needSync = new Date(Long.parseLong(lastModifiedTime)).before(newModifiedDate);
		PreludeActivity.needUpdate = needSync;
		return needSync;
	}

	/**
	 * Pages fill progress 30 to 60: with three files it reports 30, 40, 50 and then 60. A non-200
	 * reply throws, which makes doInBackground return false.
	 */
	private void alignH5Pages(String fetchUrl, String remoteDir, String localDirPrefix, String fileDownloadUrl) throws Exception {
		final int progressBase = 30, baseLen = 30;
		HttpGet getMethod = new HttpGet(fetchUrl);
		HttpClient httpClient = CommUtil.getTimeoutHttpClient();
		HttpResponse res = httpClient.execute(getMethod);
		int code = res.getStatusLine().getStatusCode();
		if (code == 200) {
			SyncFileHelper.makeRootDir(localDirPrefix);
			String result = EntityUtils.toString(res.getEntity(), "UTF-8");
			// Each entry must be "path,timestamp", and one without a comma throws in updateFile.
			String files[] = result.split("\\|", -1);
			int i = 0, n = files.length;
			for (String file : files) {
				LogUtil.d("同步文件", "同步文件:" + file);
				updateFile(file, remoteDir, localDirPrefix, fileDownloadUrl);
				publishProgress(progressBase + i * baseLen / n);
				i++;
			}
			publishProgress(progressBase + baseLen);
		} else {
			throw new Exception("同步文件出错。");
		}
	}
	// 下载zip包形式的页面并解压，返回是否找到了zip包
	@RequiresApi(api = Build.VERSION_CODES.N)
	private  Boolean alignH5PagesZIP(String fetchUrl, String remoteDir, String localDirPrefix, String fileDownloadUrl) throws Exception {
		final int progressBase = 30, baseLen = 30;
		Boolean hasZip = false;
		HttpGet getMethod = new HttpGet(fetchUrl);
		HttpClient httpClient = CommUtil.getTimeoutHttpClient();
		HttpResponse res = httpClient.execute(getMethod);
		int code = res.getStatusLine().getStatusCode();
		if (code == 200) {
			SyncFileHelper.makeRootDir(localDirPrefix);
			String result = EntityUtils.toString(res.getEntity(), "UTF-8");
			if (!"".equals(result)) // 不为空
			{

				String files[] = result.split("\\|", -1);
				for (String file : files) {
					// Only the first entry containing ".zip" is used: the local folder is emptied,
					// the zip is downloaded and extracted in place, and the method returns.
					if(file.indexOf(".zip")!=-1){// 检查zip文件
						LogUtil.d("删除指定文件夹下的文件", "删除指定文件夹下的文件:"
								+ localDirPrefix);
						delZipToPath(localDirPrefix);
						int i = 0, n = files.length;
						LogUtil.d("同步文件", "同步文件:" + file);
						updateFile(file, remoteDir, localDirPrefix,
								fileDownloadUrl);
						publishProgress(progressBase + i * baseLen / n);
						i++;
						// 同步到手机以后的解压缩操作
						unzipToPath(localDirPrefix, null);
						hasZip = true;
						publishProgress(progressBase + baseLen);
						return hasZip;
					}
				}
			} else {
				LogUtil.d("检查zip文件", "未发现zip文件");
			}
		}
		return hasZip;
	}


	/**
	 * Strips every occurrence of remoteDir from the listed path, so the rest is relative to
	 * localDirPrefix, and passes the parsed timestamp to SyncFileHelper.
	 */
	private void updateFile( String fileNameAndDate,
			String remoteDir, String localDirPrefix, String fileDownloadUrl) throws Exception {
		String pair[] = fileNameAndDate.split(",");
		String path = pair[0].replace(remoteDir, "");
		long timestamp = Long.parseLong(pair[1]);
		SyncFileHelper.processFile(localDirPrefix, path, timestamp, remoteDir, fileDownloadUrl);
	}
	/**
	 * Same as updateFile but passes the second field as an MD5 string and does not parse it as a
	 * number.
	 */
	private void updateFile2( String fileNameAndDate,
			String remoteDir, String localDirPrefix, String fileDownloadUrl) throws Exception {
		String pair[] = fileNameAndDate.split(",");
		String path = pair[0].replace(remoteDir, "");
		String md5 = pair[1];
		SyncFileHelper.processFile2(localDirPrefix, path, md5, remoteDir, fileDownloadUrl);
	}

	// 删除目录下的所有文件
	private void delZipToPath(String sourcePath) throws Exception {
		 File f = new File(sourcePath);  
	        if (f.exists()) {  
			File[] files = f.listFiles();
			for (File file : files) {
				if (file.isDirectory()) {
					delZipToPath(sourcePath + file.getName() + '/');
					file.delete();
				} else {
					file.delete();
				}
			}
	        }  
	}
	
	@RequiresApi(api = Build.VERSION_CODES.N)
	private void unzipToPath(String sourcePath,String targetPath) throws Exception {
		File f = new File(sourcePath);  
        if (f.exists()) {  
		// 列出文件和下级文件夹
		File[] files = f.listFiles();
		for (File file : files) {
			String filename = file.getName();
			if (filename.indexOf(".zip") != -1) {
				try {
					System.out.println("我看看谁进来了？？？" + filename);
					if (targetPath==null) {
						targetPath=sourcePath;
					}else{   //创建一个新的文件夹
						if(!new File(targetPath).exists()){
							new File(targetPath).mkdirs();
						}
					}
					UnzipUtil.UnzipToFolder(
							sourcePath + filename, targetPath);
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
				break;
			}
		}
        }  
	}

		/**
		 * Creates the table named by the map's "tableName" when it is absent, otherwise hands the
		 * same map to updateTable.
		 */
		private void createOrUpdateTable( HashMap<String, Object> map) throws Exception{
			String tableName = (String) map.get("tableName");
			if(!SyncDBHelper.hasTable(context, tableName))
				SyncDBHelper.createTable(context, tableName, map);
			else	// 已经存在的表，需要更新表结构，如新加字段等
				SyncDBHelper.updateTable(context, tableName, map);
		}
		
		/**
		 * Creates or updates a link column for each entry of the table's "__associations__" array,
		 * using its table2, key2 and type.
		 */
		private void createOrUpdateLinkColumn(JSONObject jsonTable) throws Exception{
			JSONArray associations = jsonTable.getJSONArray("__associations__");
			for( int i=0; i < associations.length(); i++){
				 JSONObject pair = associations.getJSONObject(i);
				SyncDBHelper.createOrUpdateLinkColumn(context,
						pair.getString("table2"), pair.getString("key2"), pair.getString("type"));
			}
		}
	 /**
	  * Tables are created or updated in a first pass and link columns in a second pass, so every
	  * referenced table exists before links are added. Progress runs 0 to 20 for tables and 20 to
	  * 30 for links.
	  */
	 private void alignDB(String metaUrl, String tables) throws Exception{
			HttpPost postMethod = new HttpPost(metaUrl);
			HttpClient httpClient = CommUtil.getTimeoutHttpClient();
			HttpResponse res = httpClient.execute(postMethod);
			int code = res.getStatusLine().getStatusCode();
			if(code == 200){
				// 重新创建不存在的表，创建好了以后，进行外键的关联
				DBMeta.str2Map(EntityUtils.toString(res.getEntity(), "UTF-8"));
				DBMeta.saveMeta(context);
				HashMap<String, HashMap<String, Object>> meta = DBMeta.getMeta(context);
				int i = 0, n;
				// Entities are comma-separated and trimmed; a name missing from the server
				// metadata throws and stops the sync.
				String entities[] = tables.split(",");
				n = entities.length;
				for(String entity : entities){
					entity = entity.trim();
					LogUtil.d("同步表：", "处理表:" + entity);
					if(meta.containsKey(entity)){
						createOrUpdateTable(meta.get(entity));
						publishProgress(i * 20 / n);
						i++;
					}else throw new Exception("实体" + entity + "不存在");
				}
				
				publishProgress(20);
				i = 0;
				for(String entity : entities){
					entity = entity.trim();
					LogUtil.d("同步表：", "处理表:" + entity);
					if(meta.containsKey(entity)){
						SyncDBHelper.createOrUpdateLinkColumn(context, meta.get(entity));
						publishProgress(20 + i * 10 / n);
						i++;
					}else throw new Exception("实体" + entity + "不存在");
				}
				
				publishProgress(30);
			}else{
				throw new Exception("同步数据库出错。");
			}
		 }

	 @Override
	 protected void onPreExecute() {
		 super.onPreExecute();
         progressNotifier.prelude();
	 }
	 
	 @Override
	 protected void onPostExecute(Boolean result) {
		 super.onPostExecute(result);
         progressNotifier.notifyDone(result);
	 }

	 @Override
	 protected void onProgressUpdate(Integer... progress) {
		 // Reports only the first value, because every publishProgress call here sends a single
		 // percentage.
		 if(progressNotifier != null)
             progressNotifier.notifyProgress(progress[0]);
	 }

}
