/*
 * Callbacks for building a table row's menu and selecting a row.
 */
package com.norlavo.hcm.Interfaces;

import android.view.Menu;
import android.view.View;

public interface TableInterface {
    void createMenu(View view);
    void selectItem(int position);
    Menu getRowMenu();
}
