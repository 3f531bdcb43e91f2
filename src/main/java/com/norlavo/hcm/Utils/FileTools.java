/*
 * Keeps app-private files under getFilesDir(), creating "images" and "documents" subfolders on
 * construction and reading and writing bitmaps in "images". Image names pass through resolveImage,
 * which rejects any name whose canonical path leaves the images folder, so imageExists,
 * saveImage(Bitmap, ...) and loadImage treat such names as missing. DataClient.sendImage uses it
 * to store a copy of each uploaded picture.
 */
package com.norlavo.hcm.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileTools {
    Context context;
    File mainDirectory;
    File imageDirectory;
    private static final int CREATE_FILE = 1;



    /**
     * createDir only uses mainDirectory, so it must be set first; imageDirectory can follow.
     */
    public FileTools(Context context){
        this.context = context;
        mainDirectory = context.getFilesDir();
        createDir("images");
        createDir("documents");
        imageDirectory = new File(mainDirectory,"images");
    }

    public File getDirectory(){
        return mainDirectory;
    }

    public void listFiles(){
        String[] dirList = context.fileList();
        for (int i = 0; i <dirList.length ; i++) {
            String name = dirList[i];
            Log.e("Directory list", name);
        }
    }

    /**
     * Does nothing when the folder already exists; mkdirs also creates any missing parents.
     */
    public void createDir(String dirName){
        File newDir = new File(mainDirectory,dirName);
        if(!newDir.exists()){
            newDir.mkdirs();
            Log.e("createDir",dirName+"\tcreated\n"+newDir.getAbsolutePath());
        }
    }

    public boolean imageExists(String name){
        File pictureFile = resolveImage(name);
        return pictureFile != null && pictureFile.exists();
    }

    /**
     * Returns the file, or null when its canonical path lies outside the images folder or cannot
     * be resolved. Example: "../x.png" resolves to files/x.png, which lacks the ".../images/"
     * prefix, so null. The trailing separator stops a sibling such as "images2" from matching.
     */
    private File resolveImage(String name){
        File pictureFile = new File(imageDirectory,name);
        try {
            String base = imageDirectory.getCanonicalPath() + File.separator;
            if (!pictureFile.getCanonicalPath().startsWith(base)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return pictureFile;
    }

    public void listImages(){
        File[] fileList = imageDirectory.listFiles();

        for(int i = 0; i< fileList.length; i++){
            File file = fileList[i];
            Log.e(imageDirectory.getName(),file.getName());
        }
    }

    /**
     * Writes at quality 100, overwriting any existing file; a rejected name is only logged.
     */
    public void saveImage(Bitmap bitmap, Bitmap.CompressFormat format,String imageName){
        DataOutputStream dos = null;
        File pictureFile = resolveImage(imageName);
        if (pictureFile == null) {
            Log.e("saveImage", "invalid image name");
            return;
        }
        try {
            if(!pictureFile.exists()){
                pictureFile.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(pictureFile);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            dos = new DataOutputStream(bos);
            bitmap.compress(format,100,dos);
            // Closing writes the buffered bytes out and lets the file go.
            dos.close();
        }catch (FileNotFoundException e){
            e.printStackTrace();
        }catch (IOException ex){
            ex.printStackTrace();
        }
    }

    /**
     * Creates only an empty file with the same name in images; no bytes are copied from file.
     */
    public void saveImage(File file){
        File pictureFile = new File(imageDirectory,file.getName());
        try {
            if(!pictureFile.exists()){
                pictureFile.createNewFile();
            }
        }catch (FileNotFoundException e){
            e.printStackTrace();
        }catch (IOException ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns the decoded bitmap, or null for a rejected or missing name; decodeFile also returns
     * null when the bytes cannot be decoded.
     */
    public Bitmap loadImage(String imageName){

        Bitmap image;
        File pictureFile = resolveImage(imageName);
        if(pictureFile != null && pictureFile.exists()) {
            String path = pictureFile.getPath();
            image = BitmapFactory.decodeFile(path);
            return image;
        }else{
            return null;
        }

    }





}
