/*
 * Contract a host offers to pager fragments working on one sale or purchase transaction. It
 * reports the kind of transaction, a token and server links, and it holds the entity list, the
 * full item list, the selected items and a running total. Fragments send quantity, price and
 * deletion changes back through it. They finish by cancelling or making the transaction.
 */
package com.norlavo.hcm.Interfaces;

import com.norlavo.hcm.Models.entity;
import com.norlavo.hcm.Models.product;

import java.util.ArrayList;

public interface FragPagerInterface {

    boolean isSale();
    boolean isPurchase();
    boolean isCreditSale();
    boolean isCreditPurchase();
    String getToken();

    String getViewLink();
    String getPOSHeaderLink();
    String getPOSSingleLink();

    ArrayList<entity> getEntities();
    void returnEntity(long select);
    void returnPaidAmount(String amount);
    ArrayList<product> getSelectedItems();
    ArrayList<product> getAllItems();
    double getTotal();
    void initializeSelected();
    void updateSelectedQuantity(int position, double quantity);
    void updateAllQuantity(int position, double quantity);
    void calculateTotal();
    void updateSummary(product p);
    void cancelTransaction();
    void makeTransaction();
    void updateItemlist(product p, int position);
    boolean validateStock(int position);
    boolean validateQuantity(int position, double quantity);
    void setQuantity(int position, double quantity);
    void setPrice(int position, double price);
    void ItemDeleted(int position);
    void finishLoading();

}
