/*
 * Plain holder for one record's title, identifier and data.
 */
package com.norlavo.hcm.Models;

public class RecordModel {
    public String title;
    public String ID;
    public String data;
}
