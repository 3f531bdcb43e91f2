/*
 * Fetches the item list from the server on a background thread and fills a two-column grid for
 * either a sale or a purchase flow, as the host reports through FragPagerInterface. onCreate reads
 * the token, binds the host and starts a HandlerThread, and onViewCreated sets up the grid.
 * generateRecyclerContent then posts the request to the worker thread and posts every view change
 * and dialog back to the main looper. Matching items are appended to the host's shared list, the
 * adapter is rebuilt, and finishLoading is called at the end of each path. When the reply has no
 * data, or a sale finds nothing in stock, a dialog offers to open other screens.
 */
package com.norlavo.hcm.Fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norlavo.hcm.Activities.FormActivity;
import com.norlavo.hcm.Activities.ImageTransactionActivity;
import com.norlavo.hcm.Activities.MainDesk;
import com.norlavo.hcm.Activities.TableActivity;
import com.norlavo.hcm.Adapters.ImageAdapter;
import com.norlavo.hcm.Interfaces.FragPagerInterface;
import com.norlavo.hcm.Models.product;
import com.norlavo.hcm.R;
import com.norlavo.hcm.Utils.DataClient;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductSelection extends Fragment {
    Context context;
    String token;
    FragPagerInterface fpi;
    public RecyclerView testRecycler;
    public GridLayoutManager gridLayoutManager;
    public ImageAdapter imageAdapter;
    JSONObject formDefinition;
    HandlerThread handlerThread;
    /**
     * handler runs work on the background thread; uiHandler runs on the main thread, where views
     * and dialogs must be touched.
     */
    Handler handler,uiHandler;
    /**
     * Reset and recomputed on each load; it is only read to decide whether the sale-mode dialog
     * appears.
     */
    boolean hasStock;
    public ProductSelection() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with an arguments bundle holding the access token, which is
        // used for the request and passed to every screen it opens.
        token = this.getArguments().getString("token");
        context = getContext();
        // The host activity must implement FragPagerInterface; the cast fails otherwise.
        fpi = (FragPagerInterface) context;
        handlerThread = new HandlerThread("Product Selection");
        // The thread must be started before getLooper is called, or there is no looper for the
        // handler.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        uiHandler = new Handler(context.getMainLooper());
    }

    @Override
    public void onDestroy() {
        // quitSafely lets runnables already due finish, then stops the looper; anything posted
        // after this is not run.
        handlerThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_product_selection,container,false);
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        testRecycler = view.findViewById(R.id.testRecycler);
        gridLayoutManager = new GridLayoutManager(context,2);
        testRecycler.setLayoutManager(gridLayoutManager);
        imageAdapter = new ImageAdapter(context,fpi);
        testRecycler.setAdapter(imageAdapter);
        // Loading ends here on an empty grid, before any data is fetched; generateRecyclerContent
        // calls it again when its own load finishes.
        fpi.finishLoading();
    }
    /**
     * Must be called after onCreate, which creates the handlers, and after onViewCreated, since a
     * posted step sets testRecycler's adapter.
     */
    public void generateRecyclerContent(){
        hasStock = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The blocking request runs on the worker thread, so the main thread stays free
                // while it waits.
                formDefinition = DataClient.makeSecuredRequest(context,token,"257:0","read","{}",uiHandler);
                try {
                    Log.e("formDefinition",formDefinition.toString());
                    // A reply without a "data" key counts as no items. The dialog offers to create
                    // an item or open the item list, and the grid is still rebuilt and loading
                    // still ends below.
                    if (!formDefinition.has("data")){
                        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(context);
                        alertDialogBuilder.setTitle("No Products Created");
                        alertDialogBuilder.setMessage(R.string.no_items);
                        alertDialogBuilder.setPositiveButton("Create Item", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(context, FormActivity.class);
                                intent.putExtra("accessToken",token);
                                intent.putExtra("viewLink","405:0:0");
                                context.startActivity(intent);
                            }
                        });
                        alertDialogBuilder.setNegativeButton("Go To Item List", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(context,TableActivity.class);
                                intent.putExtra("accessToken",token);
                                intent.putExtra("viewLink","405:0");
                                intent.putExtra("viewName","Items");
                                context.startActivity(intent);
                            }
                        });
                        // The dialog is only built on the worker thread; showing it is posted to
                        // the main thread.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                alertDialogBuilder.create().show();
                            }
                        });
                    }else {
                        // Each entry needs the for_sale or for_purchase key for the current mode.
                        // A missing key throws JSONException, which stops the loop and leaves
                        // entries added so far in the host's list.
                        JSONArray jsonArray = formDefinition.getJSONArray("data");
                        Log.e("list",jsonArray.toString());
                        for (int x = 0; x < jsonArray.length(); x++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(x);
                            // Any item with stock above zero sets hasStock, including items the
                            // filter below drops. A stock that is not a number counts as none.
                            if (product.number(jsonObject.optString("current_stock"))>0){
                                hasStock = true;
                            }
                            // Only the exact string "t" accepts an item, so "true" or "T" is
                            // skipped; for example, in sale mode an entry with for_sale "t" is
                            // added as a sale product.
                            if (fpi.isSale()) {
                                if (jsonObject.getString("for_sale").equals("t")){
                                    // Items are appended to the host's list, which this method
                                    // does not clear, so each call adds to what is already there.
                                    fpi.getAllItems().add(new product(context, jsonObject, true));
                                }
                            } else {
                                if (jsonObject.getString("for_purchase").equals("t")){
                                    fpi.getAllItems().add(new product(context, jsonObject, false));
                                }
                            }
                        }
                        // Example: in sale mode, entries with stock "0" and "abc" leave hasStock
                        // false and the dialog appears; in purchase mode it never does.
                        if (!hasStock && fpi.isSale()){
                            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(context);
                            alertDialogBuilder.setTitle("0 Stock Available");
                            alertDialogBuilder.setMessage(context.getResources().getString(R.string.no_stock));
                            alertDialogBuilder.setPositiveButton("Purchase", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(context, ImageTransactionActivity.class);
                                    intent.putExtra("token", token);
                                    intent.putExtra("viewLink","300:0:0");
                                    context.startActivity(intent);
                                }
                            });
                            alertDialogBuilder.setNegativeButton("Leave", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(context, MainDesk.class);
                                    intent.putExtra("accessToken", token);
                                    context.startActivity(intent);
                                }
                            });
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    alertDialogBuilder.create().show();
                                }
                            });
                        }
                    }
                    // A new adapter replaces the old one on the main thread so the grid shows the
                    // items just added. The two posts run in order, so loading ends after the
                    // adapter is set.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            imageAdapter = new ImageAdapter(context,fpi);
                            testRecycler.setAdapter(imageAdapter);
                        }
                    });
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            fpi.finishLoading();
                        }
                    });
                } catch (JSONException e) {
                    // On a JSON error the adapter keeps what it shows, and loading still ends.
                    e.printStackTrace();
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            fpi.finishLoading();
                        }
                    });
                }
            }
        });
    }
}
