/*
 * Builds a list dialog with a bold centred black title, grey dividers between items and a blank
 * header row. It passes the tapped item's index to the caller's listener. The dialog is returned
 * unshown.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.drasario.app.R;

public abstract class IosDialogs {
   public static AlertDialog createIosDialog(final Context context, final String title, final String[] items, final DialogInterface.OnClickListener onClickListener) {
      AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogIos);
      // The header view added below takes list position 0, so the item index is the position less one.
      builder.setItems(items, (dialog, which) -> onClickListener.onClick(dialog, which - 1));
      TextView textView = new TextView(context);
      // Sixteen dp of top and bottom padding, scaled by the density of the title view's screen.
      int padding = DisplayUtils.dpToPixels(16, textView);
      textView.setGravity(Gravity.CENTER);
      textView.setPadding(0, padding, 0, padding);
      textView.setText(title);
      textView.setTextColor(Color.BLACK);
      textView.setTextSize(16.0f);
      textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
      builder.setCustomTitle(textView);
      AlertDialog dialog = builder.create();
      ListView listView = dialog.getListView();
      listView.setDivider(new ColorDrawable(Color.GRAY));
      listView.setDividerHeight(2);
      // An empty header view puts a divider above the first item, because header dividers are
      // enabled. It also shifts every item one position down, which the listener above corrects.
      View view = new View(context);
      listView.setHeaderDividersEnabled(true);
      listView.addHeaderView(view);
      // No divider is drawn after the last item.
      listView.setFooterDividersEnabled(false);
      return dialog;
   }
}
