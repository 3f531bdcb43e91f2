/*
 * Robolectric tests that open the accounts list and the savings home with the demo user's token,
 * then wait for the test server's two accounts to be drawn. The first test checks each field of
 * the first row, and the second checks the second row's product, the phone number shown as the
 * toolbar subtitle, and the item padding used in dashboard mode.
 */
package com.norlavo.hcm;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.norlavo.hcm.Activities.CustomAccounts;
import com.norlavo.hcm.Activities.dashboard;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AccountsTest extends AppTest {

    /**
     * Reads the text of the TextView with that id inside one list row.
     */
    static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    @Test
    public void accountsListShowsEveryAccount() {
        CustomAccounts accounts = Robolectric.buildActivity(CustomAccounts.class,
                new Intent(RuntimeEnvironment.getApplication(), CustomAccounts.class).putExtra("accessToken", token())).setup().get();
        RecyclerView list = accounts.findViewById(R.id.accountsRV);
        // The rows come from background network calls, so waitFor keeps running the main looper
        // until both have been laid out.
        waitFor("the accounts", () -> list.getChildCount() == 2);
        View first = list.getChildAt(0);
        assertEquals("0100234", text(first, R.id.account_number));
        assertEquals("Savings", text(first, R.id.account_product));
        // Balances are shown with thousands separators and two decimals.
        assertEquals("12,500.00", text(first, R.id.account_balance));
        assertEquals("12,000.00", text(first, R.id.account_available_balance));
        assertEquals("KES", text(first, R.id.account_currency));
    }

    @Test
    public void savingsHomeShowsTheMembersAccounts() {
        dashboard home = Robolectric.buildActivity(dashboard.class, new Intent(RuntimeEnvironment.getApplication(), dashboard.class)
                .putExtra("accessToken", token()).putExtra("phone", "0712345678")).setup().get();
        RecyclerView list = home.findViewById(R.id.accountsRV);
        waitFor("the accounts", () -> list.getChildCount() == 2);
        assertEquals("Shares", text(list.getChildAt(1), R.id.account_product));
        assertEquals("0712345678", ((Toolbar) home.findViewById(R.id.ToolBar)).getSubtitle().toString());
        // dashboard mode lays the accounts out with their own, roomier item
        float density = home.getResources().getDisplayMetrics().density;
        // The expected padding is 16 dp turned into pixels, e.g. 16 at density 1.0 or 32 at
        // density 2.0.
        assertEquals(Math.round(16 * density), ((ViewGroup) list.getChildAt(0)).getChildAt(0).getPaddingTop());
    }
}
