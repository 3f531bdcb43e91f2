package com.norlavo.hcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.norlavo.hcm.Activities.BT;
import com.norlavo.hcm.Activities.ImageTransactionActivity;
import com.norlavo.hcm.Adapters.FragmentAdapter;
import com.norlavo.hcm.Utils.BluetoothSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class BluetoothTest extends AppTest {
    static final String LEFT = "\u001ba\u0000", CENTRE = "\u001ba\u0001", RIGHT = "\u001ba\u0002";
    BT bt;

    @Before
    public void radioOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        bt = Robolectric.buildActivity(BT.class).setup().get();
    }

    @After
    public void forgetPrinter() {
        BluetoothSetup.printDevice = null;
        BluetoothSetup.BTSocket = null;
        BluetoothSetup.deviceConnected = false;
        BluetoothSetup.deviceFound = false;
    }

    /** Plays a discovery that finds a named printer and a nameless device, and picks the printer. */
    void findAndChoosePrinter() {
        bt.findViewById(R.id.btSearch).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Shop printer");
        bt.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        bt.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        bt.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance("00:11:22:33:44:66")));
        bt.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        RecyclerView devices = bt.findViewById(R.id.btRecycler);
        waitFor("the devices", () -> devices.getChildCount() == 1);
        assertEquals("Shop printer", ((TextView) devices.getChildAt(0)).getText().toString());
        devices.getChildAt(0).performClick();
        waitFor("the connection", () -> "Shop printer is connected.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** What the app has written to the printer's socket, once it has written something ending so. */
    static String printed(String ending) throws Exception {
        InputStream sink = shadowOf(BluetoothSetup.BTSocket).getOutputStreamSink();
        StringBuilder out = new StringBuilder();
        waitFor("the receipt", () -> {
            try {
                byte[] bytes = new byte[sink.available()];
                sink.read(bytes);
                out.append(new String(bytes, StandardCharsets.ISO_8859_1));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return out.toString().endsWith(ending);
        });
        return out.toString();
    }

    @Test
    public void findChooseConnectAndTestPrint() throws Exception {
        findAndChoosePrinter();
        assertEquals("Shop printer", ((TextView) bt.findViewById(R.id.btChosen)).getText().toString());
        BluetoothSocket first = BluetoothSetup.BTSocket;
        // The radio hands out a new socket for the next connection.
        ShadowBluetoothDevice.reset();
        ShadowToast.reset();
        bt.findViewById(R.id.btConnect).performClick();
        waitFor("the new connection", () -> "Shop printer is connected.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse("the earlier socket is let go", first.isConnected());
        bt.findViewById(R.id.btPrint).performClick();
        String receipt = printed("Ksh. 11000.0\n\n\n\n");
        assertTrue(receipt.startsWith("   **** Baraza POS****       \n"));
        assertTrue(receipt, receipt.contains(LEFT + "Shoes          " + CENTRE + "  5,000" + RIGHT + "    5,000\n" + LEFT + "X 1\n"));
        assertTrue(receipt.contains(LEFT + "Bags           " + CENTRE + "    100" + RIGHT + "    6,000\n" + LEFT + "X 60\n"));
    }

    @Test
    public void connectWithoutAChosenPrinterSaysItCannotBeFound() {
        bt.findViewById(R.id.btConnect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sorry you can't connect since we cannot find the printer", ShadowToast.getTextOfLatestToast());
        bt.findViewById(R.id.btPrint).performClick();
        assertEquals("Connect to a printer first.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void completedSalePrintsItsNewLines() throws Exception {
        findAndChoosePrinter();
        ImageTransactionActivity sale = Robolectric.buildActivity(ImageTransactionActivity.class, viewIntent("200:0:0")).setup().get();
        ViewPager2 pager = sale.findViewById(R.id.transactionViewPager);
        waitFor("the items", () -> pager.getAdapter() != null && ((FragmentAdapter) pager.getAdapter()).productSelection.testRecycler.getChildCount() == 3);
        RecyclerView items = ((FragmentAdapter) pager.getAdapter()).productSelection.testRecycler;
        items.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        items.getChildAt(0).performClick();
        pager.setCurrentItem(1, false);
        waitFor("the summary", () -> ((FragmentAdapter) pager.getAdapter()).transactionSummary.getView() != null);
        View summary = ((FragmentAdapter) pager.getAdapter()).transactionSummary.getView();
        summary.findViewById(R.id.completeTransaction).performClick();

        String receipt = printed("Ksh. 5000.0\n\n\n\n");
        assertTrue(receipt, receipt.contains(LEFT + "Leather Shoes  " + CENTRE + " 2500.0" + RIGHT + "   5000.0\n"
                + LEFT + "Black\n" + LEFT + "X 2.0\n" + RIGHT + "\n Total \nKsh. 5000.0"));
    }
}
