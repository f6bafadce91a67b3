/*
 * Dialog built entirely in its constructor: it sets a title of the test name and page position,
 * then inflates one comment_row per Comment into comments_list.
 */
package com.lanteTec.android.lanteTec.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanteTec.android.lanteTec.R;
import com.lanteTec.android.lanteTec.models.Comment;
import com.lanteTec.android.lanteTec.models.TestItem;

import java.util.List;

/**
 * Lists one page of a test's comments: name, date and text of each.
 */
public class CommentsDialog extends Dialog {

    public CommentsDialog(Context context, int totalPages, int currentPage, String userId, TestItem test, List<Comment> comments, int themeRes) {
        super(context, themeRes);
        // The content has to be set before the findViewById calls; for page 1 of 2 the title reads
        // "General Knowledge Mock Test 1  (1/2)", with two spaces before the bracket.
        setContentView(R.layout.comments_dialog);
        ((TextView) findViewById(R.id.comments_title)).setText(test.getTestName() + "  (" + currentPage + "/" + totalPages + ")");
        LinearLayout list = findViewById(R.id.comments_list);
        for (Comment comment : comments) {
            // Inflating with attachToRoot false takes layout params from the list without
            // attaching the row, so the addView below adds each row exactly once; an empty list
            // leaves only the title.
            View row = LayoutInflater.from(context).inflate(R.layout.comment_row, list, false);
            ((TextView) row.findViewById(R.id.comment_name)).setText(comment.getUname());
            ((TextView) row.findViewById(R.id.comment_date)).setText(comment.getPostedOn());
            ((TextView) row.findViewById(R.id.comment_text)).setText(comment.getComment());
            list.addView(row);
        }
        setCanceledOnTouchOutside(true);
    }
}
