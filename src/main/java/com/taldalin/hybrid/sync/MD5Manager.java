/*
 * Keeps one shared map from file name to MD5 string, loaded from and saved to "files.md5" under
 * the config's LOCAL_PATH_PREFIX. The file holds a single line of "name,md5" entries separated by
 * "|". config must be set first; otherwise the null access is rethrown wrapped in a
 * RuntimeException.
 */
package com.taldalin.hybrid.sync;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * use this Class to get or set md5.
 */
public class MD5Manager {
    private static MD5Manager instance = new MD5Manager();
    public static MD5Manager getInstance(){
        return instance;
    }

    /**
     * use this member to set configuration. it must be set before loading or saving md5.
     */
    public JSONObject config = null;

    private HashMap<String, String> md5s = new HashMap<String, String>();
    private MD5Manager(){
    }

    /**
     * load md5 information.
     */
    public void loadMd5(){
        // Cleared first, so a missing file leaves the map empty. Only the first line is read.
        md5s.clear();

        try {
            String path = config.getString("LOCAL_PATH_PREFIX") + "files.md5";
            File file = new File(path);
            if (file.exists()){
                BufferedReader reader = new BufferedReader(new FileReader(path));
                String line = reader.readLine();
                reader.close();
                if (line != null) this.putMd5(line);
            }
        }catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }

    /**
     * save md5 into files
     * @param md5s
     */
    public void saveMd5(String md5s){
        // The map is updated before writing, so it changes even if the write fails. Entries are
        // merged into the existing map, never cleared.
        putMd5(md5s);

        try{
            String path = config.getString("LOCAL_PATH_PREFIX") + "files.md5";
            Writer writer = new FileWriter(path);
            writer.write(md5s);
            writer.close();
        }catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }

    private void putMd5(String md5s){
        // Example: "a.js,1f|b.css,2e|" gives two entries, and the trailing empty piece is skipped.
        // An entry without a comma throws. For duplicate names the later one wins.
        String[] files = md5s.split("\\|", -1);
        for( String file : files){
            if (file.length() == 0) continue;
            String[] pair = file.split(",");
            this.md5s.put(pair[0], pair[1]);
        }
    }

    /**
     * Returns null for a name that was never loaded.
     */
    public String getMd5(String file){
        return md5s.get(file);
    }
}
