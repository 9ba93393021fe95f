/*
 * Shows resolved activities as list rows with an icon and a label, using the
 * capture_cooperation_item layout. The constructor keeps the list it passes to ArrayAdapter, along
 * with a PackageManager, and getView uses both to load each row's icon and label by position.
 */
package app.share.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ntware.mobile.uniFLOWOnline.R;

import app.log.AppLog;

import java.util.List;

public class ShareTargetAdapter extends ArrayAdapter<ResolveInfo> {

    /** inflater */
    public LayoutInflater inflater;

    /** target */
    public List<ResolveInfo> targets;

    /** packagemanager */
    public PackageManager packageManager;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param targets リスト
     */
    public ShareTargetAdapter(Context context, List<ResolveInfo> targets) {
        // Resource id 0 is passed because getView inflates its own row layout rather than using
        // the ArrayAdapter default.
        super(context, 0, targets);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.targets = targets;
        packageManager = context.getPackageManager();
    }

    /* (非 Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Recycled rows are reused, and only their icon and text are set again below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.capture_cooperation_item, parent, false);
        }

        // A failure while loading the icon or label is logged, and the row is returned as it is,
        // possibly still showing a recycled row's earlier content.
        try {
            ImageView shareIcon = convertView.findViewById(R.id.share_icon);
            TextView shareName = convertView.findViewById(R.id.share_name);
            shareIcon.setImageDrawable(targets.get(position).loadIcon(packageManager));
            shareName.setText(targets.get(position).loadLabel(packageManager));
        } catch (Exception ex) {
            AppLog.logThrowable(ex);
        }

        return convertView;
    }

}
