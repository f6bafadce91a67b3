/*
 * Screen that shows the TestItem list passed in the "tests" extra as a vertical RecyclerView, with
 * each row drawn by SearchTestAdapter.
 */
package com.lanteTec.android.lanteTec.classes;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanteTec.android.lanteTec.R;
import com.lanteTec.android.lanteTec.adapters.SearchTestAdapter;
import com.lanteTec.android.lanteTec.models.TestItem;

import java.util.ArrayList;

/**
 * The search results: the list of extra "tests" handed over by the caller.
 */
public class SearchTests extends Activity {
    /**
     * Static, so code outside the activity can reach the screen's root view; it is overwritten in
     * every onCreate and so points at the last created instance, and the tests look for the
     * no-connection message in it.
     */
    public static View rootLayout;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_tests);
        rootLayout = findViewById(R.id.search_tests_root);
        ArrayList<TestItem> tests = (ArrayList<TestItem>) getIntent().getSerializableExtra("tests");
        // A missing extra gives the adapter an empty list instead of null.
        if (tests == null) {
            tests = new ArrayList<>();
        }
        RecyclerView list = findViewById(R.id.search_tests_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new SearchTestAdapter(this, tests));
    }
}
