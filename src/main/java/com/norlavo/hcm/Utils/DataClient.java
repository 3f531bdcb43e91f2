/*
 * Sends HTTP requests to one configurable server address with OkHttp and turns the replies into
 * JSON objects, strings, streams or saved files. View requests are POSTs to url plus "?view=" and
 * a view link, with an "action" header and, for secured calls, an "authorization" token; login is
 * a GET with Base64 credentials in headers; images go up as multipart form data; PDFs are handed
 * to the system DownloadManager. Most request methods call execute() and block, so they must run
 * off the main thread, and they report progress by posting begin_loading and finish_loading
 * through the given Handler when the Context implements loadable. StartIntent ties these together:
 * on a new thread it fetches a view description, picks an Activity from its typeId and starts it.
 * url and appName are static, so the constructor retargets every caller.
 */
package com.norlavo.hcm.Utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.norlavo.hcm.Activities.FormActivity;
import com.norlavo.hcm.Activities.FormViewActivity;
import com.norlavo.hcm.Activities.ImageTransactionActivity;
import com.norlavo.hcm.Activities.ReportActivity;
import com.norlavo.hcm.Activities.TableActivity;
import com.norlavo.hcm.Interfaces.loadable;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DataClient {
    /**
     * Used as the response_message and toast text whenever Connected reports no network, in both
     * JSON request methods and in StartIntent.
     */
    public static final String NETWWORK_ERROR = "Poor or no internet connection,kindly check your settings.";
    public static final String UNKNOWN_ERROR = "Sorry , something  went wrong  our end please try again.";
    public static final String POOR_NETWORK_ERROR = "Sorry , your network might be weak at the moment.";



    /**
     * Base address for every request except image upload; view requests append "?view=" and the
     * view link as is, so view link "abc" becomes ".../dataserver?view=abc".
     */
    public static String url = "https://data.service.example/app/dataserver";
    public static String appName ;
    // Where sendImage uploads pictures.
    public static String imageUrl = "https://media.service.example/app/putbarazapictures";
    /**
     * Content type for every JSON POST body built in this class.
     */
    public final static MediaType JSON = MediaType.parse("application/json; charset=utf-8");


    /**
     * Assigns the static fields, so creating any instance changes the address used by all static
     * methods, including calls made through other instances.
     */
    public DataClient(String address,String name){
        url = address;
        appName = name;
    }

    /**
     * Returns true only when an active network exists and reports itself connected; a null from
     * getActiveNetworkInfo, meaning no network, gives false. It does not check that the server is
     * reachable.
     */
    public static boolean Connected(Context ctx) {
        ConnectivityManager connMgr = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Blocking POST of requestData as JSON without a token. The reply is parsed and tagged with
     * "response_code" 1 and "response_message". On no network, IO failure or a non-JSON reply it
     * returns an object with response_code 0 and posts a toast. A null action makes
     * action.length() throw, which lands in the Throwable branch and returns an empty object.
     */
    public static JSONObject makeUnsecuredRequest(final Context context, String viewLink, String action, String requestData, final Handler uiHandler){
        load(context,uiHandler);

        JSONObject response = new JSONObject();
        try {
            if (Connected(context)) {
                OkHttpClient client = new OkHttpClient();
                RequestBody body = RequestBody.create(JSON, requestData);
                Request request;
                // The action header is added only for a non-empty action; an empty string sends
                // the request without it.
                if(action.length()>0){
                    request = new Request.Builder()
                            .url(url+"?view="+viewLink)
                            .post(body)
                            .addHeader("content-type", "application/json")
                            .addHeader("action", action)
                            .build();
                }else{
                    request = new Request.Builder()
                            .url(url+"?view="+viewLink)
                            .post(body)
                            .addHeader("content-type", "application/json")
                            .build();
                }
                Response postResponse = client.newCall(request).execute();
                String responseWord = postResponse.body().string();
                Log.e("Unsecured request" , "\nURL\t"+url+"\nViewlink\t"+viewLink+"\nAction\t"+action+"\nData\t"+requestData+"\nResponse\t"+responseWord);
                // The reply must be a JSON object; any other body throws JSONException. Any
                // "response_code" the server sent is overwritten by the puts below.
                response = new JSONObject(responseWord);
                response.put("response_code",1);
                response.put("response_message","Successful call");
                // The finally block posts finish_loading again, so a loadable can receive it more
                // than once for one call.
                stop_loading(context,uiHandler);
            } else {
                response.put("response_code",0);
                response.put("response_message",NETWWORK_ERROR);
                // Toast must run on the UI thread, so it goes through uiHandler instead of being
                // shown from this worker thread.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        stop_loading(context,uiHandler);
                        Toast.makeText(context, NETWWORK_ERROR, Toast.LENGTH_LONG).show();
                    }
                });

            }
        } catch (IOException e) {
            Log.e("IOException",e.getMessage());
            try {
                response.put("response_code",0);
                // IO failures such as timeouts or refused connections get the maintenance message,
                // not NETWWORK_ERROR.
                response.put("response_message","Sorry , we are currently down for maintenance. Please try again later");
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Sorry , we are currently down for maintenance. Please try again later", Toast.LENGTH_LONG).show();
                    }
                });
            }catch (JSONException err){}
        } catch (JSONException er) {
            Log.e("JSONException",er.getMessage());
            try {
                response.put("response_code",0);
                response.put("response_message","Sorry , we are currently down for maintenance. Please try again later");
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Sorry , we are currently down for maintenance. Please try again later", Toast.LENGTH_LONG).show();
                    }
                });
            }catch (JSONException err){}
        }catch (Throwable th){

        }finally {
            stop_loading(context,uiHandler);
        }
        return response;
    }

    /**
     * Blocking login GET with a 20 second connect, write and read limit. Credentials go as
     * URL-safe Base64 without padding or line breaks in the "authuser" and "authpass" headers.
     * Returns the parsed reply; an object holding only "errorMessage" on timeout or a non-JSON
     * reply; null on an encoding failure, another IO error or an invalid URL. Example: user name
     * "ab" is bytes 0x61 0x62, encoded "YWI=", sent as "YWI".
     */
    public static JSONObject authenticate(String userName, String password ,Context ctx,Handler uiHandler) {
        load(ctx,uiHandler);
        byte[] userNameBytes ;
        byte[] passwordBytes;
        String encodedUsername = "";
        String encodedPassword = "";
        JSONObject jsonObject = null;
        JSONObject errorStack = new JSONObject();
        try{
            // Java requires every platform to support UTF-8, so this catch only satisfies the
            // checked exception.
            userNameBytes = userName.getBytes("UTF-8");
            passwordBytes = password.getBytes("UTF-8");
        }catch(UnsupportedEncodingException e){
            System.out.println("Encoding Error "+e);
            return null;
        }
        // URL_SAFE uses '-' and '_' instead of '+' and '/', NO_WRAP drops line breaks, and
        // NO_PADDING drops trailing '='.
        encodedUsername = Base64.encodeToString(userNameBytes,Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);
        encodedPassword = Base64.encodeToString(passwordBytes,Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);
        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Exceeding any of these limits raises SocketTimeoutException, handled by the first
            // catch below.
            builder.connectTimeout(20, TimeUnit.SECONDS).writeTimeout(20, TimeUnit.SECONDS).readTimeout(20,TimeUnit.SECONDS);
            OkHttpClient client = builder.build();
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("action","authorization")
                    .addHeader("authuser",encodedUsername)
                    .addHeader("authpass",encodedPassword)
                    .addHeader("cache-control","no-cache")
                    .build();
            Response response = client.newCall(request).execute();
            String responseWord = response.body().string();
            System.out.println("response Body\n"+responseWord);
            // The user name is logged but the password is replaced by asterisks.
            Log.e("AUTHENTICATE"," \nURL\t"+url+"\nauthuser\t"+userName+"\nauthpass\t"+"****"+"\naction\tauthorization\ncache-control\tno-cache\nresponse\t"+responseWord);

            jsonObject = new JSONObject(responseWord);
            stop_loading(ctx,uiHandler);
        }catch (SocketTimeoutException e){
            System.out.println("IO Error (timeout)"+e);
            try {
                stop_loading(ctx,uiHandler);
                errorStack.put("errorMessage","Sorry ,we couldn't connect to the server, please check your connection");
                jsonObject = errorStack;
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        } catch (IOException e) {
            stop_loading(ctx,uiHandler);
            System.out.println("IO Error "+e);


        } catch (JSONException e4){
            System.out.println("JSON Error "+e4);
            try {
                stop_loading(ctx,uiHandler);
                errorStack.put("errorMessage","Sorry ,the server is currently down");
                jsonObject = errorStack;
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }catch (IllegalArgumentException e){
                stop_loading(ctx,uiHandler);
        }

        return jsonObject;
    }

    /**
     * Token-bearing POST like makeSecuredRequest that returns the raw reply body instead of JSON.
     * It does not check connectivity first, so offline calls fail as IOException and return null,
     * as does an invalid URL. callTimeout caps the whole call at 20 seconds on top of the
     * per-phase limits.
     */
    public static String makeSecuredStringRequest(Context ctx,String token, String viewLink , String action,String requestData,Handler uiHandler){
        load(ctx,uiHandler);
        String responseWord = null;

        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .callTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20,TimeUnit.SECONDS)
                    .connectTimeout(20,TimeUnit.SECONDS)
                    .writeTimeout(20,TimeUnit.SECONDS);
            OkHttpClient client = builder.build();
            RequestBody body = RequestBody.create(JSON, requestData);
            Request request = new Request.Builder()
                    .url(url+"?view="+viewLink)
                    .post(body)
                    .addHeader("action", action)
                    .addHeader("authorization",token)
                    .addHeader("content-type", "application/json")
                    .build();
            Response response = client.newCall(request).execute();
            responseWord = response.body().string();

            Log.e("Request" , "\n\n\n URL\t"+url+"\naction---"+action+"\nView Link\t" + viewLink + "\nData\t" + requestData + "\n Response "+responseWord+"\n\n") ;
            stop_loading(ctx,uiHandler);
        } catch (IOException e) {
            stop_loading(ctx,uiHandler);
            System.out.println("IO Error : "+e);
        }catch (IllegalArgumentException er){
            stop_loading(ctx,uiHandler);
            Log.e("URL error","\n this url"+url);
        }
        return responseWord;
    }

    /**
     * Blocking GET that returns the reply body as a stream without reading it. The caller must
     * read and close it to release the connection; null comes back on IO failure.
     */
    public static InputStream downloadFile(String urlString){
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(urlString).build();
        InputStream is = null;

        try {
            Response response = client.newCall(request).execute();
            is = response.body().byteStream();

        } catch(IOException e){
            e.printStackTrace();
        }

        return is;
    }

    /**
     * Queues a PDF download of the view into the file at path and returns at once; the system
     * service does the transfer, sending the token in the header, and shows a notification while
     * running and on completion.
     */
    public static void downloadFile(Context ctx,String token,String viewLink,Uri path){
        File file = new File(path.getPath());

        Log.e("File path",file.getPath());
        Log.e("Request" , "\n\n\n URL\t"+url+"\naction\tpdfdownload"+"\nView Link\t" + viewLink + "\n") ;

        DownloadManager.Request request =new DownloadManager.Request(Uri.parse(url+"?view="+viewLink));
        request.addRequestHeader("action","pdfreport");
        request.addRequestHeader("authorization",token);
        request.addRequestHeader("content-type","application/json");
        request.setMimeType("application/pdf");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        request.setDestinationUri(path);
        // The old file is removed after the destination is set and before enqueue, so the download
        // starts with that path empty.
        if(file.exists()){
            file.delete();
        }

        DownloadManager downloadManager = (DownloadManager)ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManager.enqueue(request);


    }

    /**
     * Same download as above, but the file goes to the app-specific external Downloads folder
     * under fileName and nothing is deleted first.
     */
    public static void downloadFile(Context ctx, String token,String viewLink,String fileName){
        Log.e("Request" , "\n\n\n URL\t"+url+"\naction\tpdfdownload"+"\nView Link\t" + viewLink + "\n") ;

        DownloadManager.Request request =new DownloadManager.Request(
                Uri.parse(url+"?view="+viewLink));
        request.addRequestHeader("action","pdfreport");
        request.addRequestHeader("authorization",token);
        request.addRequestHeader("content-type","application/json");
        request.setMimeType("application/pdf");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalFilesDir(ctx, Environment.DIRECTORY_DOWNLOADS,fileName);
        DownloadManager downloadManager = (DownloadManager)ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManager.enqueue(request);


    }

    /**
     * Blocking upload: compresses the bitmap at quality 25 into cache file "temp.jpg", posts it as
     * multipart field "file" to imageUrl, reads "picture_name" from the JSON reply and saves a
     * full-quality copy under that name with FileTools. Returns that name, or null on any failure
     * or when temp.jpg already exists.
     */
    public static String sendImage(Context context,Bitmap bitmap, Bitmap.CompressFormat format){

        // The fixed name is shared by every call, so a call that finds the file already present
        // skips the upload and returns null.
        File fileImage = new File(context.getCacheDir(), "temp" + ".jpg");

        String fileName = null;
        if (!fileImage.exists()) {
            try {
                fileImage.createNewFile();
                DataOutputStream dataOS = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileImage)));
                // Quality 25 applies to lossy formats; PNG ignores the quality value. The file
                // name and part type say jpg whatever format is passed.
                bitmap.compress(format,25,dataOS);
                // Closing writes the buffered bytes out before the file is sent.
                dataOS.close();

                Log.e("get image",imageUrl);
                MultipartBody.Builder builder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM);
                final MediaType MEDIA_TYPE = MediaType.parse("image/jpg");

                builder.addFormDataPart("file", "img.jpg", RequestBody.create(MEDIA_TYPE,fileImage));

                RequestBody formBody = builder.build();

                OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
                        .callTimeout(20, TimeUnit.SECONDS)
                        .readTimeout(20,TimeUnit.SECONDS)
                        .connectTimeout(20,TimeUnit.SECONDS)
                        .writeTimeout(20,TimeUnit.SECONDS);
                OkHttpClient client = httpClientBuilder.build();

                Request request = new Request.Builder()
                        .url(imageUrl)
                        .post(formBody)
                        .build();

                Response response = client.newCall(request).execute();

                String responseWord = response.body().string();

                Log.i("Send result", responseWord);
                // getString throws JSONException when "picture_name" is missing, so fileName stays
                // null.
                fileName = (new JSONObject(responseWord)).getString("picture_name");
                FileTools fileTools = new FileTools(context);

                // The local copy comes from the original bitmap at quality 100, not from the
                // compressed upload; names that would leave the images folder are refused by
                // FileTools.
                fileTools.saveImage(bitmap,format,fileName);
                fileTools.listImages();


            } catch (IOException e) {

                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Throwable th) {

            }finally {
                // Deleting in finally, even after a failure, keeps the exists check above from
                // blocking later uploads.
                fileImage.delete();
            }
        }

        return fileName;
    }

    /**
     * Blocking token-bearing POST; the action header is always sent. The result follows
     * makeSecuredStringRequest's request shape and makeUnsecuredRequest's reply handling: the
     * parsed reply with response_code 1, or an object with response_code 0 plus a toast when
     * offline, on IO failure or a non-JSON reply. It never returns null. There is no finally, so
     * each branch posts its own finish_loading.
     */
    public static JSONObject makeSecuredRequest(final Context context,String token,String viewLink,String action,String requestData,final Handler uiHandler) {
        load(context,uiHandler);
        JSONObject response = new JSONObject();
        try {
            if (Connected(context)) {
                OkHttpClient.Builder builder = new OkHttpClient.Builder()
                        .callTimeout(20, TimeUnit.SECONDS)
                        .readTimeout(20,TimeUnit.SECONDS)
                        .connectTimeout(20,TimeUnit.SECONDS)
                        .writeTimeout(20,TimeUnit.SECONDS);
                OkHttpClient client = builder.build();
                RequestBody body = RequestBody.create(JSON, requestData);
                Request request = new Request.Builder()
                        .url(url+"?view="+viewLink)
                        .post(body)
                        .addHeader("action", action)
                        .addHeader("authorization",token)
                        .addHeader("content-type", "application/json")
                        .build();
                Response postResponse = client.newCall(request).execute();
                String responseWord = postResponse.body().string();
                Log.e(context.getClass().getSimpleName()," \n\n AUTH " + "****" + "\nURL\t"+url+"\nViewLink\t"+viewLink+"\nAction\t"+action+"\nData\t"+requestData+"\nResponse\t"+responseWord +"\n\n");
                response = new JSONObject(responseWord);
                response.put("response_code",1);
                response.put("response_message","Successful call");
                stop_loading(context,uiHandler);
            } else {
                response.put("response_code",0);
                response.put("response_message",NETWWORK_ERROR);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        stop_loading(context,uiHandler);
                        Toast.makeText(context, NETWWORK_ERROR, Toast.LENGTH_LONG).show();
                    }
                });

            }
        } catch (IOException e) {
            Log.e("IOException",e.getMessage());
            try {
                response.put("response_code",0);
                response.put("response_message","Sorry , we are currently down for maintenance. Please try again later");
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        stop_loading(context,uiHandler);
                        Toast.makeText(context, "Sorry , we are currently down for maintenance. Please try again later", Toast.LENGTH_LONG).show();
                    }
                });
            }catch (JSONException err){}
        } catch (JSONException er) {
            Log.e("JSONException",er.getMessage());
            try {
                response.put("response_code",0);
                response.put("response_message","Sorry , we are currently down for maintenance. Please try again later");
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        stop_loading(context,uiHandler);
                        Toast.makeText(context, "Sorry , we are currently down for maintenance. Please try again later", Toast.LENGTH_LONG).show();
                    }
                });
            }catch (JSONException err){}
        }catch (Throwable th){

        }
        return response;
    }

    /**
     * Contexts that do not implement loadable get no indicator. The callback runs on the Handler's
     * looper, so this can be called from any thread.
     */
    public static void load(Context context,Handler handler){
        if(context instanceof loadable) {
            final loadable finalLoadable = (loadable) context;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finalLoadable.begin_loading();
                }
            });
        }
    }

    /**
     * Counterpart of load; posts finish_loading under the same condition.
     */
    public static void stop_loading(Context context,Handler handler){
        if(context instanceof loadable){
            final loadable finalLoadable = (loadable) context;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finalLoadable.finish_loading();
                }
            });

        }
    }

    /**
     * Parses response as a JSON object, returning null instead of throwing when it is not valid
     * JSON.
     */
    static public JSONObject getJObject(String response){
        JSONObject object = null;
        try {
            object = new JSONObject(response);

        }catch (JSONException e){
            System.out.println("JSON Error "+e);
        }
        return object;
    }

    /**
     * Requests viewLink with action "view" and body "{}" and returns its "jump.view" value, or
     * null when the request fails, the reply is not JSON or the key is absent.
     */
    public static String getJumpView(Context context,String token,String viewLink, Handler handler){
        String jump_view = null;
        String responseWord = makeSecuredStringRequest(context,token,viewLink,"view","{}",handler);
        if(responseWord != null) {
            Log.e("Start Intent", responseWord);
            JSONObject viewObject = DataClient.getJObject(responseWord);
            if (viewObject != null && viewObject.has("jump.view")) {
                jump_view = viewObject.optString("jump.view");
                Log.e("Jump view", viewObject.optString("jump.view"));
            }

        }
        return jump_view;
    }

    /**
     * Same request as getJumpView, but returns the "jump.empty" value under the same null rules.
     */
    public static String getEmptyJumpView(Context context,String token,String viewLink, Handler handler){
        String jump_view = null;
        String responseWord = makeSecuredStringRequest(context,token,viewLink,"view","{}",handler);
        if(responseWord != null) {
            JSONObject viewObject = DataClient.getJObject(responseWord);
            if (viewObject != null && viewObject.has("jump.empty")) {
                jump_view = viewObject.optString("jump.empty");
                Log.e("Jump empty", viewObject.optString("jump.empty"));

            }

        }
        return jump_view;
    }


    /**
     * Opens the screen for a view. Map must hold "accessToken" and "viewLink"; "keyfield" and
     * "linkfield" are optional. Connectivity is checked on the calling thread; when offline a
     * toast is posted and no thread starts. Otherwise a new thread fetches the view description
     * and starts the chosen Activity.
     */
    public static void StartIntent(final Context context, final HashMap<String,String> Map , final Handler uiHandler) {
            load(context,uiHandler);
        if (Connected(context)) {
            Thread intentThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = null;
                    boolean hasJumpEmpty = false;
                    boolean hasJumpView = false;
                    String accessToken = Map.get("accessToken");
                    // viewLink must be present in Map, since equals is called on it directly.
                    String viewLink = Map.get("viewLink");
                    // These view links open the image transaction screen directly
                    if (viewLink.equals("200:0:0") || viewLink.equals("300:0:0") || viewLink.equals("205:0:0") || viewLink.equals("305:0:0")) {

                        intent = new Intent(context,ImageTransactionActivity.class);
                        intent.putExtra("token",accessToken);
                        intent.putExtra("viewLink", viewLink);

                        if(Map.containsKey("keyfield")){
                            intent.putExtra("keyfield", Map.get("keyfield"));
                        }

                        stop_loading(context,uiHandler);
                        context.startActivity(intent);


                    }else {


                        // On failure makeSecuredRequest returns an object with response_code 0 and
                        // no "typeId", so getInt below throws JSONException and the format-error
                        // toast follows its own toast.
                        JSONObject object = makeSecuredRequest(context, accessToken, viewLink, "view", "{}", uiHandler);
                        if (object != null) {

                            try {
                                Log.e("Start Intent", object.toString());
                                String jump_empty = null, jump_view = null;
                                if (object.has("jump.empty")) {
                                    jump_empty = object.optString("jump.empty");
                                    hasJumpEmpty = true;
                                    Log.e("Jump empty", object.optString("jump.empty"));
                                }
                                if (object.has("jump.view")) {
                                    jump_view = object.optString("jump.view");
                                    hasJumpView = true;
                                    Log.e("Jump view", object.optString("jump.view"));

                                }

                                // typeId picks the screen: 7 FormActivity, 8 FormViewActivity, 9
                                // TableActivity, 10 ReportActivity. Any other value leaves intent
                                // null, so the putExtra calls below throw NullPointerException and
                                // the catch shows the "unavailable" toast; typeId 11, for example,
                                // ends there.
                                int typeId = object.getInt("typeId");
                                String viewName = object.getString("name");

                                switch (typeId) {
                                    case 7:
                                        intent = new Intent(context, FormActivity.class);
                                        if (Map.containsKey("linkfield")) {
                                            intent.putExtra("linkfield",Map.get("linkfield"));
                                        }

                                        if (Map.containsKey("keyfield")) {
                                            intent.putExtra("keyfield", Map.get("keyfield"));
                                        }

                                        break;
                                    case 8:
                                        intent = new Intent(context, FormViewActivity.class);

                                        if (Map.containsKey("keyfield")) {
                                            intent.putExtra("keyfield", Map.get("keyfield"));
                                        }
                                        break;
                                    case 9:

                                        intent = new Intent(context, TableActivity.class);

                                        if (Map.containsKey("keyfield")) {
                                            intent.putExtra("keyfield", Map.get("keyfield"));
                                        }
                                        break;
                                    case 10:
                                        intent = new Intent(context, ReportActivity.class);
                                        if (Map.containsKey("keyfield")) {
                                            // ReportActivity receives the keyfield value under the
                                            // "linkfield" key.
                                            intent.putExtra("linkfield", Map.get("keyfield"));
                                        }
                                        break;

                                }
                                // Jump targets are forwarded only when the reply had them.
                                if (hasJumpEmpty) {
                                    intent.putExtra("jump.empty", jump_empty);
                                }
                                if (hasJumpView) {
                                    intent.putExtra("jump.view", jump_view);
                                }

                                // JSONObject is not Parcelable, so the full view description
                                // travels as its string form.
                                intent.putExtra("view", object.toString());
                                intent.putExtra("accessToken", accessToken);
                                intent.putExtra("viewLink", viewLink);
                                intent.putExtra("viewName", viewName);
                                // The anonymous Runnable can only capture effectively final
                                // variables, and intent is reassigned above, hence this copy.
                                final Intent finalIntent = intent;
                                // Ending the indicator and starting the Activity are both posted
                                // to the UI thread.
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        stop_loading(context,uiHandler);
                                        context.startActivity(finalIntent);
                                    }
                                });

                            } catch (JSONException ex) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        stop_loading(context, uiHandler);
                                        Toast.makeText(context, "Sorry ,format error has occured", Toast.LENGTH_LONG).show();
                                    }
                                });
                            } catch (NullPointerException np) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        stop_loading(context, uiHandler);
                                        Toast.makeText(context, "Sorry ,this feature is currently unavailbale", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } else {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    stop_loading(context,uiHandler);
                                    Toast.makeText(context, "Poor or no network connection", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }
            });
            intentThread.start();
        }else{

            // Offline case: no request is made and no thread is started.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    stop_loading(context,uiHandler);
                    Toast.makeText(context, NETWWORK_ERROR, Toast.LENGTH_LONG).show();

                }
            });
        }
    }


}
