/*
 * Shows the third-party libraries the app uses as a list. Each row of a fixed table becomes a map
 * keyed by name, author and license. The maps are bound through a SimpleAdapter to the three text
 * views of the item layout.
 */
package quavedor.printer.happyslot;

import android.app.ListFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LibVersionListFragment extends ListFragment {
    SimpleAdapter adapter = null;
    List<HashMap<String, String>> libList = new ArrayList<>();
    /**
     * The first row holds the column labels and is shown as the first ordinary list item. The
     * remaining rows are name, author and license.
     */
    private final String[][] libs = new String[][]{
            {"名前", "著者", "ライセンス契約"},
            {"glide", "bumptech", "Apache 2.0"},
            {"easypermissions", "google", "Apache 2.0"},
            {"uCrop", "Yalantis", "Apache 2.0"},
            {"zxing", "zxing", "Apache 2.0"}
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs once per fragment instance, so the list is filled only once.
        for (int i = 0; i < libs.length; i ++) {
            HashMap<String, String> map = new HashMap<>();
            map.put("name", libs[i][0]);
            map.put("author", libs[i][1]);
            map.put("license",libs[i][2]);
            libList.add(map);
        }
        // The key array and the view id array are matched by position: name to tvSrcName, author
        // to tvSrcAuthor, license to tvSrcLicense.
        adapter = new SimpleAdapter(getActivity(), libList, R.layout.item_source_info,
                new String[]{"name", "author", "license"},
                new int[]{R.id.tvSrcName, R.id.tvSrcAuthor, R.id.tvSrcLicense});
        setListAdapter(adapter);
    }
}
