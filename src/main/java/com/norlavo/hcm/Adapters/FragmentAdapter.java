/*
 * Supplies ViewPager2 pages for sale screens: product selection and transaction summary, with an
 * image-test page in front when the host is TestActivity. The host activity must implement
 * FragPagerInterface, whose token is passed to the sale pages as their token argument. The public
 * fragment fields hold the pages created most recently, so the host can reach their views.
 */
package com.norlavo.hcm.Adapters;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.norlavo.hcm.Activities.TestActivity;
import com.norlavo.hcm.Fragments.ImageTestFragment;
import com.norlavo.hcm.Fragments.ProductSelection;
import com.norlavo.hcm.Fragments.TransactionSummary;
import com.norlavo.hcm.Interfaces.FragPagerInterface;

public class FragmentAdapter extends FragmentStateAdapter {

    public double total;
    public ProductSelection productSelection;
    public TransactionSummary transactionSummary;
    public ImageTestFragment imageTestFragment;
    FragPagerInterface fpi;
    Context context;

    public FragmentAdapter(@NonNull FragmentActivity activity) {
        super(activity);
        context = activity;
        fpi = (FragPagerInterface) activity;
        // Placeholders until the pager calls createFragment, which replaces each one with the
        // instance it returns.
        productSelection = new ProductSelection();
        transactionSummary = new TransactionSummary();
        imageTestFragment = new ImageTestFragment();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Bundle bundle = new Bundle();
        bundle.putString("token", fpi.getToken());
        // The test screen shows the image test before the sale's pages. Each request gets a new
        // fragment, since the pager may ask again after it removed the earlier one.
        if (context instanceof TestActivity) {
            // The image-test page gets no token bundle. Shifting the position lets both hosts
            // share the switch below: in TestActivity page 2 becomes case 1, the transaction
            // summary.
            if (position == 0) return imageTestFragment = new ImageTestFragment();
            position--;
        }

        switch (position) {
            case 0:
                productSelection = new ProductSelection();
                productSelection.setArguments(bundle);
                return productSelection;
            case 1:
                transactionSummary = new TransactionSummary();
                transactionSummary.setArguments(bundle);
                return transactionSummary;
        }
        return null;
    }

    @Override
    public int getItemCount() {
        // Three pages for TestActivity, matching its three tab names, and two for any other host.
        return context instanceof TestActivity ? 3 : 2;
    }
}
