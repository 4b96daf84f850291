/*
 * Bridges the Android activity and the native game engine. Numbered commands arriving at
 * handleSystemCmd are handed to MainActivity on the UI thread: ads, purchases, leaderboards, text
 * input, URLs and analytics events. Results flow back the other way: purchase success, reward
 * outcomes, input text and pause or resume are queued on the GL view's thread and passed to native
 * code, mostly through callSystemCommand. The class also keeps a per-app document directory,
 * copies bundled video, mc2 and sound assets into it, and clears cached data when the saved
 * version code is older than the installed one. Every path goes through the MainActivity
 * singleton, so that instance must exist before any method here runs.
 */
package com.cybevel.engine;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import com.tendcloud.tenddata.TalkingDataGA;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameUtils {
    //////////////////////////////////
    public static void init(){
        // Called directly on the caller's thread, unlike every other native call in this class,
        // which is queued on the GL view's thread.
        initJNI();
    }

    /**
     * Implemented in native code. Except for initJNI, each one is called only from a Runnable
     * queued on the GL view, so the engine always receives these calls on that view's event
     * thread.
     */
    private static native void initJNI();
    private static native void callOnPause();
    private static native void callOnResume();
    private static native void callOnBuyProductSucceed(String sku);
    private static native void callSystemCommand(String sysCall, String args);
    private static native void releaseJNI();
    private static native boolean callOnBackKeyPressed();
    private static native void setAdStep(int initStep, int step);
    private static native void clearAllGamePromotion();
    private static native void addGamePromotion(int gameID, String gameName, int priority, String moreInfo);

    //////////////////////////////////

    public static void killSelf(){
        // Ends this app's own process at once, so GL events still in the queue never run.
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }

    /////////////////////////////////////////////////////
    public static void runInGlViewThread(Runnable r){
        // The Runnable runs later on the GL view's thread, in queue order, and the caller does not
        // wait for it.
        MainActivity.getInstance().getGLView().queueEvent(r);
    }


    /**
     * Dispatches a numbered command that carries one string argument. Most branches post to the UI
     * thread because the MainActivity calls there work with views, ads or sign-in. Ids not listed,
     * such as 0, are ignored, and 99 only logs. What args means depends on the id: a product id
     * for 3, a URL for 4, a banner id for 5 and 6, a score for 9, and a caret-joined event for 10.
     */
    public static void handleSystemCmd(int cmdID, final String args){
        DebugUtil.LogDebug("GameUtils", "handleSystemCmd " + cmdID + args);
        if ( cmdID == 1){
            MainActivity.getInstance().runOnUiThread(new Runnable()
            {
                @Override public void run()
                {
                    MainActivity.getInstance().showInterstitialAD();
                }
            });
        }else if ( cmdID == 2 ){
            MainActivity.getInstance().runOnUiThread(new Runnable()
            {
                @Override public void run()
                {
                    MainActivity.getInstance().showRewardVideo();
                }
            });
        }else if ( cmdID == 3 ){
            MainActivity.getInstance().runOnUiThread(new Runnable()
            {
                @Override public void run()
                {
                    MainActivity.getInstance().buyIAPProduct(args);
                }
            });
        }else if ( cmdID == 4 ){
            MainActivity.getInstance().runOnUiThread(new Runnable()
            {
                @Override public void run()
                {
                    // openURL queues again, this time on the GL view's thread, so the intent is
                    // started from there after this UI-thread hop.
                    openURL(args);
                }
            });
        }else if ( cmdID == 5 ){
            // Parsed before posting, so "2" shows banner 2. A non-numeric argument throws
            // NumberFormatException on the calling thread, and nothing is posted.
            final int bannerID = Integer.parseInt(args);
            MainActivity.getInstance().runOnUiThread(new Runnable()
            {
                @Override public void run()
                {
                    MainActivity.getInstance().showBannerAD(bannerID);
                }
            });
        }else if ( cmdID == 6 ){
            final int bannerID = Integer.parseInt(args);
            MainActivity.getInstance().runOnUiThread(new Runnable()
            {
                @Override public void run()
                {
                    MainActivity.getInstance().hideBannerAD(bannerID);
                }
            });
        } else if ( cmdID == 11 ){
            MainActivity.getInstance().runOnUiThread(new Runnable()
            {
                @Override public void run()
                {
                    MainActivity.getInstance().playVideo(args);
                }
            });
        } else if ( cmdID == 7 ){
            MainActivity.getInstance().runOnUiThread(new Runnable()
            {
                @Override public void run()
                {
                    MainActivity.getInstance().doHandleBackPressed();
                }
            });
        }else if ( cmdID == 8 ){
            MainActivity.getInstance().runOnUiThread(new Runnable()
            {
                @Override public void run()
                {
                    try {
                    // A signed-in player gets the leaderboard directly. Otherwise sign-in starts
                    // with true and -1 instead of a score, unlike command 9, which passes false
                    // and the real score.
                    if (MainActivity.getInstance().isGoogleSignedIn()){
                        MainActivity.getInstance().showLeaderBoardUI();
                    }else{
                        MainActivity.getInstance().startGoogleSignInIntent(true, -1);
                    }
                    } catch (Exception e) {
                        DebugUtil.LogDebug("LeaderBoard", "showLeaderboard error"+e.toString());
                    }
                }
            });
        }else if ( cmdID == 9 ){
            // Parsed early, as in command 5: if the parse fails, no score is submitted and no
            // sign-in starts.
            final int score = Integer.parseInt(args);
            MainActivity.getInstance().runOnUiThread(new Runnable()
            {
                @Override public void run()
                {
                    try{
                    DebugUtil.LogDebug("GameUtils", "SubmitLeaderBoardScore " + score);
                    // When the player is not signed in, the score is passed to the sign-in call
                    // instead of being submitted here.
                    if (MainActivity.getInstance().isGoogleSignedIn()){
                        MainActivity.getInstance().updateLeaderboardScore(score);
                    }else{
                        MainActivity.getInstance().startGoogleSignInIntent(false, score);
                    }
                    }catch(Exception e){
                        DebugUtil.LogDebug("LeaderBoard", "SubmitLeaderBoard Error"+e.toString());
                    }
                }
            });
        } else if ( cmdID == 10 ) {
            {
                DebugUtil.LogDebug("TalkingDataCustomEvent", "args: " + args); //name^value^name2^value2
                // The format is eventID^key1^value1^key2^value2, and the caret is escaped because
                // split takes a regex. For "Start^Map^3^Mode^easy", parts has 5 entries: the event
                // id is Start, the pairs are Map=3 and Mode=easy, and the loop stops at ii=5. A
                // trailing key with no value is dropped.
                final String[] parts = args.split("\\^");
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        String eventID = parts[0];
                        Map<String, String> kvs = new HashMap<String, String>();
                        Bundle bundle = new Bundle();
                        for (int ii = 1; ii + 1 < parts.length; ii+=2) {
                            kvs.put(parts[ii], parts[ii + 1]);
                            bundle.putString(parts[ii], parts[ii + 1]);
                            DebugUtil.LogDebug("Track", parts[ii] + " " + parts[ii + 1]);
                        }
                        // Country is added after the pairs from args, so a pair named Country in
                        // args is overwritten by the default locale's country code.
                        String country = Locale.getDefault().getCountry();
                        kvs.put("Country", country);
                        bundle.putString("Country", country);
                        // The same key-value set is sent twice: to TalkingDataGA as a map and to
                        // the activity's analytics object as a Bundle.
                        TalkingDataGA.onEvent(eventID, kvs);
                        MainActivity.getInstance().mFirebaseAnalytics.logEvent(eventID, bundle);
                    }
                });
            }
        }else if ( cmdID == 12 ){
            MainActivity.getInstance().runOnUiThread(new Runnable()
            {
                @Override public void run()
                {
                    MainActivity.getInstance().checkReloadInterstitialAds();
                }
            });
        } else if ( cmdID == 13 ){
            MainActivity.getInstance().runOnUiThread(new Runnable()
            {
                @Override public void run()
                {
                    MainActivity.getInstance().checkReloadRewardAds();
                }
            });
        } else if ( cmdID == 14 ){
            MainActivity.getInstance().runOnUiThread(new Runnable()
            {
                @Override public void run()
                {
                    MainActivity.getInstance().showInputBox(args);
                }
            });
        } else if ( cmdID == 15 ){
            MainActivity.getInstance().runOnUiThread(new Runnable()
            {
                @Override public void run()
                {
                    MainActivity.getInstance().hideInputBox();
                }
            });
        } else if ( cmdID == 99 ){
            DebugUtil.LogDebug("Track", "handle99 " + args);
        }
    }

    public static int getDeviceVersion(){
        return Build.VERSION.SDK_INT;
    }

    /**
     * Works like command 10 with no pairs, so only Country is attached. Unlike command 10, it runs
     * on the caller's thread rather than the UI thread.
     */
    public static void TrackEvent(String eventID){
        {
            Map<String, String> kvs = new HashMap<String, String>();
            Bundle bundle = new Bundle();
            String country = Locale.getDefault().getCountry();
            kvs.put("Country", country);
            bundle.putString("Country", country);
            TalkingDataGA.onEvent(eventID, kvs);
            MainActivity.getInstance().mFirebaseAnalytics.logEvent(eventID, bundle);
        }
    }
    
    ////////////////////////////////
    public static void deleteRecursive(File fileOrDirectory) {
            // A missing path does nothing. Children are deleted before their directory because
            // File.delete does not remove a non-empty directory.
            if (!fileOrDirectory.exists())
                return;

            if (fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles())
                    deleteRecursive(child);
            fileOrDirectory.delete();
    }

    /**
     * Overwrites the config file with the version code as decimal text, such as "37".
     * checkNewBuild reads it back with Scanner.nextInt.
     */
    private static void saveCurrentVersionCode(){
        int currver = getVersionCode();
        DebugUtil.TraceError("IO", "saveCurrentVersionCode " + Integer.toString(currver));

        String path = getDocPath() + Constant.SAVEFILE_CONFIG;
        File f = new File(path);
        FileOutputStream out;
        try {
            out = new FileOutputStream(f, false);
            String s = String.valueOf(currver);
            out.write(s.getBytes());
            out.close();
            DebugUtil.TraceError("IO", "saveCurrentVersionCode: " + s.getBytes());
        } catch (Exception e) {
            DebugUtil.TraceError("IO", "saveCurrentVersionCode failed" + e.toString());
        }

    }

    /**
     * Removes data1.bin and the whole mc2 directory under the doc path. copyAssertFileToDocPath
     * skips files that already exist, so mc2 assets are copied afresh only after this has removed
     * them.
     */
    private static void clearCache(){
        //delete old cache data
        String DB_FILE_PATH=getDocPath() + "data1.bin";
        File f = new File(DB_FILE_PATH);
        if (f.exists())
        {
            f.delete();
        }

        String path_mc2 = getDocPath() + "mc2";
        File f_mc2 = new File( path_mc2 );
        if (f_mc2.exists())
        {
            GameUtils.deleteRecursive( f_mc2 );
        }
    }

    public static int getVersionCode() {
        return getPackageInfo().versionCode;
    }

    /**
     * Looks up this app's own package. On any exception it prints the stack trace and returns
     * null.
     */
    public static PackageInfo getPackageInfo() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = MainActivity.getInstance().getPackageManager()
                    .getPackageInfo(MainActivity.getInstance().getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return packageInfo;
    }

    /**
     * Sets MainActivity.m_uniqueDeviceID from the file boatgame/global.dat on external storage. On
     * the first run it creates a random UUID and writes it to the file; later runs read the whole
     * file back as the ID. If external storage is not mounted, the ID is left unchanged.
     */
    public static void genCustomUDID() {
        //create data dir
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            //can not get external storage, just return
            DebugUtil.TraceError( "LIFE", "can not access external file");
            return;
        }

        DebugUtil.LogDebug("Life", "genCustomUDID ");

        File sd = Environment.getExternalStorageDirectory();
        File appDirectory = new File( sd, "boatgame");
        if (!appDirectory.exists()) {
            // The result of mkdirs is only logged. If it failed, the error surfaces when the file
            // is opened below and is caught there.
            boolean ret = appDirectory.mkdirs();
            DebugUtil.LogDebug("LIFE", "boatgame dir not exist, mkdir:"+ret);
        }

        //try to load file
        File uuidFile = new File(appDirectory, "global.dat");
        if (!uuidFile.exists()) {
            FileOutputStream udidfile;
            try {
                udidfile = new FileOutputStream(uuidFile, false);
                final UUID uuid = UUID.randomUUID();
                String uniqueID = uuid.toString();
                // The ID is set before the write, so it stays in memory for this run even if the
                // write then fails.
                MainActivity.getInstance().m_uniqueDeviceID = uniqueID;
                udidfile.write(uniqueID.getBytes());
                udidfile.close();
                DebugUtil.LogDebug("LIFE", "generateAndSave UUID: " + uniqueID);
            } catch (Exception e) {
                DebugUtil.TraceError("LIFE", "generateAndSave UUIDfile failed" + e.toString());

            }
        }else{
            //read
            try {
                FileInputStream udidfile = new FileInputStream(uuidFile);
                // Reads 1024-byte chunks until read returns no more bytes and joins them. A
                // 36-character UUID string fits in one chunk.
                byte[] buff = new byte[1024];
                StringBuilder sb = new StringBuilder("");
                int len = 0;
                while ((len = udidfile.read(buff)) > 0) {
                    sb.append(new String(buff, 0, len));
                }
                udidfile.close();
                MainActivity.getInstance().m_uniqueDeviceID = sb.toString();
                DebugUtil.LogDebug("LIFE", String.format("get uniqueID from file, %s", MainActivity.getInstance().m_uniqueDeviceID));
            }catch(Exception e){
                DebugUtil.TraceError("LIFE", "read udidFile failed" + e.toString());
            }
        }
    }

    /**
     * Compares the saved version code with the installed one. A saved 5 against a current 6 sets
     * bUpdate; an equal or higher saved value does not. A missing file also counts as a new build.
     * If reading fails, for example because the file holds no integer, bUpdate stays false and
     * nothing is cleared.
     */
    public static void checkNewBuild() {
        boolean bUpdate = false;

        //get old game version
        String path = getDocPath() + Constant.SAVEFILE_CONFIG;
        File f = new File(path);
        if (f.exists()) {
            try {
                FileInputStream saveFile = new FileInputStream(f);
                Scanner s = new Scanner(saveFile);
                int savedVer = s.nextInt();
                saveFile.close();
                int currver = getVersionCode();

                //detect  new
                if (savedVer < currver) {
                    bUpdate = true;
                }
                DebugUtil.TraceError("IO", String.format("checkNewBuild, %d, %d", savedVer, currver));
            } catch (Exception e) {
                DebugUtil.TraceError("IO", "checkNewBuild failed" + e.toString());
            }
        } else {
            bUpdate = true;
        }

        // The new code is saved before the cache is cleared, so the next launch finds matching
        // versions and skips clearing.
        if (bUpdate) {
            saveCurrentVersionCode();
            clearCache();
        }
    }

    /**
     * Creates getDocPath()+subdir along with any missing parents. Exceptions are logged, not
     * thrown.
     */
    public static void addDocPathDir(String subdir) {
        String filepath = getDocPath() + subdir;
        DebugUtil.LogDebug("IO", "addDocPathDir"+filepath);
        try {
            File f = new File(filepath);
            if (f.exists()) {
                DebugUtil.LogDebug("IO", "dir exsit:" + f.toString());
                return;
            }
            f.mkdirs();
        } catch (Exception e) {
            DebugUtil.TraceError("IO", "construct doc dir failed" + e.toString());
        }
        return;
    }

    /**
     * Builds the path from the files directory, a fixed Doc subtree and the app's short name, and
     * creates it on first use. It ends with a slash so callers can append relative names, and it
     * is returned even if mkdirs fails.
     */
    public static String getDocPath(){
        String appName = MainActivity.getInstance().getAppShortName();
        String path = MainActivity.getInstance().getFilesDir() + "/zhouzhousoft/Doc/" + appName+"/";
        try {
            File f = new File(path);
            if (f.exists()){
                DebugUtil.LogDebug("IO", "dir exsit:" + f.toString());
                return path;
            }
            f.mkdirs();
        }catch(Exception e){
            DebugUtil.TraceError("IO", "construct doc dir failed" + e.toString());
        }
        return path;
    }

    /**
     * Copies src to dst in 64 KiB chunks until read returns -1. It neither flushes nor closes
     * either stream; the caller does that. Errors are logged and rethrown.
     */
    private static void copyFile(InputStream src, OutputStream dst) throws IOException {
        byte buf[] = new byte[1024*64];
        int len = 0;
        try {
            while((len = src.read(buf)) != -1){
                dst.write(buf, 0, len);
            }
        }catch(Exception e){
            DebugUtil.TraceError("IO", "copyFile failed");
            throw e;
        }
    }

    /**
     * An asset counts as existing if AssetManager.open succeeds; an IOException, such as for a
     * missing name, gives false. The stream is opened only for this test and is closed in finally.
     */
    public static boolean isAssetFileExist(String fileName) {
        InputStream ais = null ;
        AssetManager am = MainActivity.getInstance().getAssets();
        try {
            ais = am.open(fileName) ;
            if(ais != null){
                return true;
            }

        }
        catch (IOException e) {
            return false;
        }
        finally{
            if(ais != null){
                try {
                    ais.close();
                }catch(Exception e){

                }
            }
        }
        return false;
    }

    /**
     * Copies each entry under assets/video into doc/video, one copyAssertFileToDocPath call per
     * name, and keeps files already there. Any exception, including one from the listing, stops
     * the loop and is only printed.
     */
    public static void copyVideoToDocPath() {

        addDocPathDir("video");

        AssetManager assetManager = MainActivity.getInstance().getAssets();
        String[] videoname = null;

        try {
            videoname = assetManager.list("video");
            DebugUtil.LogDebug("LifeCircle", "video size len:"+videoname.length);
            for (int i = 0; i < videoname.length; i++) {
                copyAssertFileToDocPath("video/"+videoname[i]);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does the same as copyVideoToDocPath for the mc2 asset folder.
     */
    public static void copyMC2ToDocPath() {
        addDocPathDir("mc2");

        AssetManager assetManager = MainActivity.getInstance().getAssets();
        String[] filename = null;

        try {
            filename = assetManager.list("mc2");
            DebugUtil.LogDebug("LifeCircle", "mc2 size len:"+filename.length);
            for (int i = 0; i < filename.length; i++) {
                copyAssertFileToDocPath("mc2/"+filename[i]);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one id per entry of assets/sound, in listing order. A .wav name such as snd_12.wav
     * splits at '_' into snd and 12.wav; dropping the last four characters leaves 12. Any other
     * name gets -1. On any exception the method returns null.
     */
    public static int[] getSoundList() {
        DebugUtil.LogDebug("AudioEngine", "getSoundList");
        AssetManager assetManager = MainActivity.getInstance().getAssets();
        String[] filename = null;

        try {
            filename = assetManager.list("sound");
            int[] files = new int[filename.length];
            for (int i = 0; i < filename.length; i++) {
                String sndfile = filename[i];
                final String ext = sndfile.substring(sndfile.length()-4);
                if (ext.equals(".wav")) {
                    String[] parts = sndfile.split("_");
                    files[i] = Integer.parseInt(parts[1].substring(0, parts[1].length()-4));
                }else{
                    files[i] = -1;
                }
            }
            return files;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Does the same as copyVideoToDocPath for assets/sound.
     */
    public static void copySoundToDocPath() {

        addDocPathDir("sound");

        AssetManager assetManager = MainActivity.getInstance().getAssets();
        String[] filename = null;

        try {
            filename = assetManager.list("sound");
            DebugUtil.LogDebug("LifeCircle", "sounds size len:"+filename.length);
            for (int i = 0; i < filename.length; i++) {
                copyAssertFileToDocPath("sound/"+filename[i]);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void copyAssertFileToDocPath(String filename) {
        String filepath = getDocPath() + filename;
        DebugUtil.LogDebug("LifeCircle", "copyAssertFileToDocPath:"+filename + ",outpath:"+filepath);
        File outputFile = new File(filepath);

        if (outputFile.exists()) {
            DebugUtil.TraceError("IO", "copyAssertFileToDocPath is exist: " + filepath);
            return;
        }

        try {
            outputFile.createNewFile();
            InputStream inputStream = MainActivity.getInstance().getAssets().open(filename);
            OutputStream outputStream = new FileOutputStream(outputFile, false);
            copyFile(inputStream, outputStream);
            inputStream.close();
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            DebugUtil.TraceError("IO", "copyAssertFileToDocPath failed 0 "+e.toString());
            // a part copy would be taken for the whole file next time
            outputFile.delete();
        }

        return;
    }

    /**
     * The lifecycle hooks reach native code on the GL view's thread instead of calling it from the
     * UI thread.
     */
    public static void onResume(){
        MainActivity.getInstance().getGLView().queueEvent(new Runnable() {
            @Override
            public void run() {
                callOnResume();
            }
        });
    }

    public static void onPause(){
        MainActivity.getInstance().getGLView().queueEvent(new Runnable() {
            @Override
            public void run() {
                callOnPause();
            }
        });
    }

    /**
     * The sku reaches the native purchase handler unchanged, on the GL thread.
     */
    public static void OnBuyProductSucceed(final String sku){
        DebugUtil.LogDebug("IAB", "OnBuyProductSucceed "+sku);
        runInGlViewThread(new Runnable()
        {
            @Override public void run()
            {
                DebugUtil.LogDebug("IAB", "run callOnBuyProductSucceed "+sku);
                callOnBuyProductSucceed( sku);
            }
        });

    }

    public static void pauseGame(){
        DebugUtil.LogDebug("GameUtil", "pauseGame ");
        // Sounds pause at once on this thread, while the engine's PauseGame command runs later on
        // the GL thread.
        AudioEngine.pauseAllSounds();
        runInGlViewThread(new Runnable()
        {
            @Override public void run()
            {
                DebugUtil.LogDebug("AD", "run callSystemCommand PauseGame ");
                callSystemCommand( "PauseGame", "");
            }
        });

    }

    public static void resumeGame(){
        DebugUtil.LogDebug("GameUtil", "resumeGame ");
        // Sounds resume at once on this thread, while ResumeGame reaches the engine later through
        // the GL queue.
        AudioEngine.resumeAllSounds();
        runInGlViewThread(new Runnable()
        {
            @Override public void run()
            {
                DebugUtil.LogDebug("AD", "run callSystemCommand ResumeGame ");
                callSystemCommand( "ResumeGame", "");
            }
        });
    }

    public static void onShowInterstitialADFailed(){
        DebugUtil.LogDebug("AD", "onShowInterstitialADFailed ");
        runInGlViewThread(new Runnable()
        {
            @Override public void run()
            {
                DebugUtil.LogDebug("AD", "run callSystemCommand ShowInterstitialADFailed ");
                callSystemCommand( "ShowInterstitialADFailed", "");
            }
        });
    }

    public static void onInputBoxDone(String text){
        DebugUtil.LogDebug("AD", "onInputBoxDone ");
        final String args = text;
        runInGlViewThread(new Runnable()
        {
            @Override public void run()
            {
                DebugUtil.LogDebug("AD", "run callSystemCommand onInputBoxDone "+args);
                callSystemCommand( "onInputBoxDone", args);
            }
        });
    }

    public static void onRewardVideoDone(){
        DebugUtil.LogDebug("RewardVideo", "onRewardVideoDone ");
        runInGlViewThread(new Runnable()
        {
            @Override public void run()
            {
                DebugUtil.LogDebug("AD", "run callSystemCommand AddRewardVideoReward ");
                callSystemCommand( "AddRewardVideoReward", "");
            }
        });
    }

    /**
     * A general form of the wrappers below: any command name and argument string go straight to
     * callSystemCommand on the GL thread.
     */
    public static void callSystemCommandWraper(String system_command, String item){
        DebugUtil.LogDebug("callSystemCommandWraper", system_command+",args"+item);
        final String cmd = system_command;
        final String args = item;
        runInGlViewThread(new Runnable()
        {
            @Override public void run()
            {
                DebugUtil.LogDebug("AD", "run callSystemCommand "+cmd+" "+args);
                callSystemCommand( cmd, args);
            }
        });
    }

    public static void removeADS(){
        DebugUtil.LogDebug("AD", "removeADS ");
        runInGlViewThread(new Runnable()
        {
            @Override public void run()
            {
                DebugUtil.LogDebug("AD", "run callSystemCommand RemoveAllADs ");
                callSystemCommand( "RemoveAllADs", "");
            }
        });
    }

    public static void enableShowMoreGame( Boolean bEnable){
        DebugUtil.LogDebug("AD", "enableShowMoreGame "+bEnable);
        // false sends NotShow and true sends Show.
        final String args = bEnable == false ? "NotShow" : "Show";
        runInGlViewThread(new Runnable()
        {
            @Override public void run()
            {
                DebugUtil.LogDebug("AD", "run callSystemCommand ShowMoreGame "+args);
                callSystemCommand (  "ShowMoreGame", args);
            }
        });
    }

    public static void onWatchRewardFalied(String error){
        DebugUtil.LogDebug("AD", "onWatchRewardFalied "+error);
        final String args = error;
        runInGlViewThread(new Runnable()
        {
            @Override public void run()
            {
                DebugUtil.LogDebug("AD", "run callSystemCommand WatchRewardVideoFailed "+args);
                callSystemCommand (  "WatchRewardVideoFailed", args);
            }
        });
    }

    //rewardname, countneedtoreward
    public static void onWatchRewardVideoOver(String name, int count){
        DebugUtil.LogDebug("AD", "onWatchRewardVideoOver "+name+" "+Integer.toString(count));
        // The name and count are joined with a caret, the same separator command 10 uses, so a
        // reward named coins with count 3 becomes coins^3.
        final String args = name+"^"+Integer.toString(count);
        runInGlViewThread(new Runnable()
        {
            @Override public void run()
            {
                DebugUtil.LogDebug("AD", "run callSystemCommand WatchRewardVideoOver "+args);
                callSystemCommand (  "WatchRewardVideoOver", args);
            }
        });
    }

    public static void purge(){
        // Queued like the other native calls, so releaseJNI runs only after the events already in
        // the queue.
        MainActivity.getInstance().getGLView().queueEvent(new Runnable() {
            @Override
            public void run() {
                releaseJNI();
            }
        });
    }

    public static void onBackKeyPressed(){
        // Only the queuing is guarded. The native call runs later, outside this try, and its
        // boolean result is discarded.
        try {
            runInGlViewThread(new Runnable() {
                @Override
                public void run() {
                    callOnBackKeyPressed();
                }
            });
        }catch(Exception e){
            DebugUtil.LogDebug("GameUtil","onBackKeyPress exception");
        }
    }

    /**
     * mapID and level become the native initStep and step, in that order.
     */
    public static void setAdStepInfo( int mapID, int level){
        DebugUtil.LogDebug("GameUtil", "setAdStepInfo "+mapID+","+level);
        runInGlViewThread(new Runnable()
        {
            @Override public void run()
            {
                setAdStep( mapID, level);
            }
        });
    }

    /**
     * Makes sure an icon for gameID is available. It checks assets for icons/icon_<id>.sp, then
     * the doc path for icons/icon_<id>.splocal, and otherwise starts a download saved under that
     * local name. The download is not awaited, so the game can be registered before its icon
     * arrives.
     */
    private static void checkAndLoadGameIcon( final int gameID){
        String url_path = "icons/icon_"+gameID+".sp";
        if (isAssetFileExist(url_path)){
            DebugUtil.LogDebug("GameUtil", "checkAndLoadGameIcon  "+gameID+"exist in asset dir");
            return;
        }

        String local_path = "icons/icon_"+gameID+".splocal";
        String strLocalFilePath = GameUtils.getDocPath()+local_path;
        File f = new File( strLocalFilePath);
        if ( f.exists() ){
            DebugUtil.LogDebug("GameUtil", "checkAndLoadGameIcon  "+gameID+"exist in doc dir:"+strLocalFilePath);
            return;
        }

        DebugUtil.LogDebug("GameUtil", "checkAndLoadGameIcon  "+gameID+"can not found in local");
        //try to download it from the remote gamedatas dir
        String remoteHost = ConfigMgr.getConfig("RemoteHost");
        // An empty RemoteHost config falls back to Constant.REMOTE_HOST. The URL becomes
        // host/gamedatas/icons/icon_<id>.sp, while the download is saved under the .splocal name.
        url_path = (remoteHost.isEmpty() ? Constant.REMOTE_HOST : remoteHost)+"/"+GameUtils.Constant.REMOTE_GAMEDATAS+"/"+url_path;
        HttpUtil.getInstance().newHttpDownloadRequest(url_path, local_path, MainActivity.getInstance(), null);
    }

    /**
     * Replaces the native promotion list on the GL thread: it clears every entry, then adds one
     * per JSON object, each of which needs GameID, Priority, URL and GameName. A missing or
     * mistyped field throws and ends the loop, so earlier entries stay registered and later ones
     * are dropped.
     */
    public static void setPromotionGameList( final JSONArray promotionList ){
        DebugUtil.LogDebug("GameUtil", "setPromotionGameList "+promotionList.length());
        runInGlViewThread(new Runnable()
        {
            @Override public void run()
            {
                try {
                    clearAllGamePromotion();
                    for (int mm = 0; mm < promotionList.length(); mm++) {
                        JSONObject gameInfo = promotionList.getJSONObject(mm);
                        int id = gameInfo.getInt("GameID");
                        int priority = gameInfo.getInt("Priority");
                        String moreInfoURL = gameInfo.getString("URL");
                        String gameName = gameInfo.getString("GameName");
                        checkAndLoadGameIcon(id);
                        addGamePromotion(id, gameName, priority, moreInfoURL);
                    }
                }catch(Exception e){
                    DebugUtil.LogDebug("GameUtil", "setPromotionGameList exception");
                }
            }
        });
    }

    public static void openURL(final String url){
        DebugUtil.LogDebug("GameUtils", "openURL: "+url);
        runInGlViewThread(new Runnable()
        {
            @Override
            public void run() {
                try {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    MainActivity.getInstance().startActivity(myIntent);
                } catch (Exception e) {
                    if( url.indexOf("market://") != -1) {
                        String httpUrl = "http://play.google.com/store/apps/details?"+ url.substring("market://details?".length());
                        Intent intent =new Intent(Intent.ACTION_VIEW,Uri.parse(httpUrl));
                        MainActivity.getInstance().startActivity(Intent.createChooser(intent, MainActivity.getInstance().getChooseBroswerTip()));
                    }else {
                        DebugUtil.TraceError("OpenURL", "OpenURL error:" + url);
                    }
                }
            }
        });
    }

    //////////////////////////////////

    public static final class Constant {

        //http config
        public static final String REMOTE_HOST = "http://203.0.113.10:9092";

        /**
         * The path segment between the remote host and icons/ in icon download URLs.
         */
        public static final String REMOTE_GAMEDATAS = "gamedatas";
        /**
         * The file name under the doc path that holds the saved version code.
         */
        public final static String SAVEFILE_CONFIG = "gameConfig.sav";
    }
}
