/*
 * Browses a device folder in a list, lets the user tick files, and shows the count and total size
 * of the selection in a bottom bar. The hosting activity is cast in onAttach to both a navigation
 * host and a selection store, so the selection lives in the activity, not here. Tapping a folder
 * asks the host to navigate; tapping a file, its checkbox or the select-all button updates the
 * store, then redraws the rows and the summary. refreshFileList reads the current folder from
 * disk, sorts directories before files and hands the array to the inner adapter. The folder, the
 * selection and the scroll position go into saved state and are read back in onCreate and
 * onCreateView.
 */
package ru.pelraro.cloud.filemanager.browsers;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;

import ru.pelraro.cloud.utils.FileHelper;
import com.my.mail.R;

public class FileBrowserFragment extends Fragment {
    /**
     * Argument key for the folder to open; a null value falls back to the default root chosen by
     * setCurrentFolder.
     */
    public static final String EXTRA_FOLDER_PATH_KEY = "extra_folder_path";
    public static final String SELECTED_FILES_KEY = "selected_files";
    /**
     * Saved-state key for the first visible row, used to restore the scroll position in
     * onCreateView.
     */
    public static final String FIRST_VISIBLE_POSITION_KEY = "first_visibile_position";
    protected static final String CURRENT_FOLDER_KEY = "current_folder";

    //constants
    private static final int SIZE_THRESHOLD_BYTES = 5 * 1024 * 1024;
    private static final double BYTES_PER_MB = 1024.0 * 1024.0;
    private static final double BYTES_PER_KB = 1024.0;
    private static final String DATE_FORMAT_PATTERN = "dd MMMM yyyy, HH:mm";
    private static final String EMPTY_STRING = "";
    /**
     * Directories use view type 0 and files view type 1, matching getItemViewType.
     */
    private static final int VIEW_TYPE_COUNT = 2;
    private static final int DEFAULT_LIMIT = 10;
    private static final int DEFAULT_ZERO = 0;
    private static final String SPACE = " ";
    private static final String COMMA = ",";

    //layout vars
    private int folderLayoutRes;
    private int fileLayoutRes;
    private int bottomBarLayoutRes;

    //views
    protected View emptyView;
    protected ListView listView;
    private View selectionInfoView;
    private TextView selectedCountText;
    private TextView selectedSizeText;
    private ImageButton selectAllButton;

    //helpers
    protected FileListAdapter adapter;
    /**
     * Both helpers are the attached activity itself, assigned in onAttach, so they are set before
     * onCreate runs.
     */
    protected FileBrowserHost<String> host;
    protected BrowserSelectionState<String> selectionStore;

    //data
    private View bottomBarView;
    /**
     * Storage volumes by key. With more than one volume, the path "/" is a virtual root listing
     * them; with one, the "sdCard" entry is the root.
     */
    protected final Map<String, File> storageRoots = FileHelper.getStorageVolumes();
    private String currentFolder;

    /**
     * True means the select-all button selects every file; false means it clears. The button flips
     * it, and any single toggle of a file sets it back to true.
     */
    private boolean selectAllMode = true;

    /**
     * Create new instance of {@link ru.pelraro.cloud.filemanager.browsers.FileBrowserFragment}
     *
     * @param pathToFolder - {@link String} path to folder which you want to browse. If you want to
     *                     show root dir pass here null or '/'.
     *
     * @return new instance of {@link ru.pelraro.cloud.filemanager.browsers.FileBrowserFragment}
     */
    public static FileBrowserFragment newInstance(final String pathToFolder) {
        FileBrowserFragment fragment = new FileBrowserFragment();
        Bundle extra = new Bundle();
        extra.putString(EXTRA_FOLDER_PATH_KEY, pathToFolder);
        fragment.setArguments(extra);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the folder, the host's selected paths and, once the list exists, the first visible
        // row.
        outState.putString(CURRENT_FOLDER_KEY, currentFolder);
        outState.putStringArrayList(SELECTED_FILES_KEY, host.getSelectedItems());
        if (listView != null) {
            outState.putInt(FIRST_VISIBLE_POSITION_KEY, listView.getFirstVisiblePosition());
        }
    }

    /**
     * With a null path and, say, two volumes the folder becomes "/"; with one volume it becomes
     * the absolute path of the "sdCard" entry; any other path is kept as given.
     */
    protected void setCurrentFolder(final String folderPath) {
        if (folderPath == null && storageRoots.size() > 1) {
            currentFolder = "/";
        } else if (folderPath == null) {
            currentFolder = storageRoots.get("sdCard").getAbsolutePath();
        } else {
            currentFolder = folderPath;
        }
    }

    /**
     * Reads the FileBrowser styleable from the activity theme. A bottom bar layout is required,
     * and a missing one throws. The TypedArray is recycled in finally, even when the throw
     * happens.
     */
    protected void loadStyleAttributes() {
        TypedArray array = null;
        try {
            array = getActivity().getTheme().
                    obtainStyledAttributes(
                            null,
                            R.styleable.FileBrowser,
                            0, 0
                    );
            // The file and folder row layouts fall back to the built-in file_item and folder_item;
            // the bottom bar has no fallback, so a 0 id is the missing case.
            fileLayoutRes = array.getResourceId(2, R.layout.file_item);
            folderLayoutRes = array.getResourceId(3, R.layout.folder_item);
            bottomBarLayoutRes = array.getResourceId(1, 0);
            if (bottomBarLayoutRes == 0) {
                throw new RuntimeException("FileBrowserBottomBarLayout not specified!");
            }
        } finally {
            if (array != null) {
                array.recycle();
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            currentFolder = savedInstanceState.getString(CURRENT_FOLDER_KEY);
            // Puts the saved paths back into the activity's selection store, which onAttach has
            // already assigned.
            for (String fileName : savedInstanceState.getStringArrayList(SELECTED_FILES_KEY)) {
                selectionStore.setSelected(fileName, true);
            }
        }

        // Arguments are read after the saved folder, so when they exist they decide currentFolder;
        // without them the default root is used.
        if (getArguments() != null) {
            setCurrentFolder(getArguments().getString(EXTRA_FOLDER_PATH_KEY));
        } else {
            setCurrentFolder(null);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        ((BrowserSelectionState) selectionStore).setAttachFolder(currentFolder);

        View v = inflater.inflate(R.layout.file_browser,
                container, false);

        // Must run before the bottom bar is inflated, because bottomBarLayoutRes is only set here.
        loadStyleAttributes();

        // The bottom bar comes from the theme-supplied layout and is appended to the content root
        // of the inflated browser layout.
        bottomBarView = android.view.LayoutInflater.from(getActivity()).inflate(bottomBarLayoutRes, null);
        ((ViewGroup)v.findViewById(R.id.fileBrowserContentRoot)).addView(bottomBarView);

        bindViews(v);

        // Starts with no files; refreshFileList at the end of this method fills it.
        adapter = new FileListAdapter(getActivity(), null);
        listView.setAdapter(adapter);
        // Restores the scroll position saved in onSaveInstanceState, with the row placed at the
        // top edge.
        if(savedInstanceState != null) {
            int position = savedInstanceState.getInt(FIRST_VISIBLE_POSITION_KEY);
            listView.setSelectionFromTop(position, 0);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                File item = (File) parent.getItemAtPosition(position);
            // Folders are passed to the host to navigate into; files flip their selection instead.
            if (item.isDirectory()) {
                // Navigate into the sub-folder
                host.navigateTo(item.getAbsolutePath());
            } else {
                String path = item.getAbsolutePath();

                boolean containsPath = ((BrowserSelectionState) selectionStore).isSelected(path);
                selectionStore.setSelected(path, !containsPath);
                // Any single toggle puts the select-all button back into select mode.
                selectAllMode = true;
                // invalidateViews rebinds every visible row, so checkboxes and backgrounds pick up
                // the new selection state.
                listView.invalidateViews();
                updateSelectionSummary();
            }
            }
        });
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // In select mode, each file not yet selected is added and directories are skipped;
                // in clear mode, every row's path is deselected, directories included. With 3
                // files and 1 folder, the first press selects the 3 files and the next press
                // clears them.
                for (int i = 0; i < listView.getCount(); i++) {
                    File item = (File) listView.getItemAtPosition(i);
                    if (item.isFile() && selectAllMode &&
                            !((BrowserSelectionState) selectionStore).isSelected(item.getAbsolutePath()))
                        selectionStore.setSelected(item.getAbsolutePath(), true);
                    else if (!selectAllMode)
                        selectionStore.setSelected(item.getAbsolutePath(), false);
                }
                toggleSelectAllMode();

                listView.invalidateViews();
                updateSelectionSummary();
            }
        });
        // Draws the summary for any restored selection before listing the folder.
        updateSelectionSummary();
        refreshFileList();
        return v;
    }

    private void bindViews (View root) {
        listView = (ListView) root.findViewById(R.id.fileList);
        selectedCountText = (TextView) root.findViewById(R.id.selected_count);
        selectedSizeText = (TextView) root.findViewById(R.id.all_size);
        selectAllButton = (ImageButton) root.findViewById(R.id.selectAllBtn);
        emptyView = root.findViewById(R.id.emptyView);
        selectionInfoView = root.findViewById(R.id.selection_info);
    }

    /**
     * Flips between select and clear mode after each select-all press.
     */
    private void toggleSelectAllMode(){
        if (selectAllMode)
            selectAllMode = false;
        else
            selectAllMode = true;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The activity must implement both FileBrowserHost and BrowserSelectionState; otherwise
        // these casts throw ClassCastException on attach.
        host = (FileBrowserHost<String>) activity;
        selectionStore = (BrowserSelectionState) activity;
    }

    protected void refreshFileList() {
        File root;
        // With several volumes, the virtual root lists the volume directories in the map's order,
        // unsorted, and returns before the empty-view handling.
        if (currentFolder.equalsIgnoreCase("/")) {
            if (storageRoots.size() > 1) {
                File[] roots = storageRoots.values().toArray(new File[storageRoots.size()]);
                adapter.setFiles(roots);
                return;
            } else {
                root = storageRoots.get("sdCard");
            }
        } else {
            root = new File(currentFolder);
        }

        // listFiles returns null when the path is not a readable directory; that case and an empty
        // folder both show the empty view.
        File[] files = root.listFiles();
        if (files == null || files.length == 0) {
            emptyView.setVisibility(View.VISIBLE);
         } else {
            emptyView.setVisibility(View.GONE);
            // Directories sort before files, and items of the same kind are ordered by
            // File.compareTo, which compares pathnames.
            Arrays.sort(files, new Comparator() {
                @Override
                public int compare(Object arg0, Object arg1) {
                    return compareFiles((File) arg0, (File) arg1);
                }

                public int compareFiles(final File file1, final File file2) {
                    if ((file1.isDirectory()) && (!file2.isDirectory())) {
                        return -1;
                    }
                    if ((!file1.isDirectory()) && (file2.isDirectory())) {
                        return 1;
                    }
                    return file1.compareTo(file2);
                }
            });
            adapter.setFiles(files);
        }
    }

    public String getCurrentFolder() {
        return currentFolder;
    }

    protected void updateSelectionSummary() {

        // An empty selection hides the bottom bar and the info panel; otherwise both show the
        // count and total size.
        if (host.getSelectedItems().isEmpty()) {
            bottomBarView.setVisibility(View.GONE);
            selectionInfoView.setVisibility(View.GONE);
        } else {
            int summaryCount = host.getSelectedItems().size();
            selectedCountText.setText(Html.fromHtml(formatSelectionCount(summaryCount)));

            long summarySize = 0;
            for (String path : host.getSelectedItems()) {
                // The total is the sum of File.length for every selected path.
                summarySize += (new File(path)).length();
            }
            selectedSizeText.setText(String.valueOf(formatSize(summarySize)));
            bottomBarView.setVisibility(View.VISIBLE);
            selectionInfoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Above 5 MiB the size is shown in MB, otherwise in KB, rounded to two decimals. For example,
     * 6291456 bytes gives "6.0 MB", and 1000 bytes gives 0.9765625, which becomes "0.98 KB".
     */
    private String formatSize(long originSize) {
        // If size very large then use MB than KB
        if (originSize > SIZE_THRESHOLD_BYTES) {
            double mSize = originSize / BYTES_PER_MB;
            double size = Math.round(mSize * 100) / 100.0;
            return String.valueOf(size) + " MB";
        }

        double kSize = originSize / BYTES_PER_KB;
        double size = Math.round(kSize * 100) / 100.0;
        return String.valueOf(size) + " KB";
    }

    private String formatSelectionCount(int count) {
        // Uses the plural resource so the wording agrees with the count, which is also passed as
        // the format argument.
        return getResources().getQuantityString(R.plurals.selected_files_count, count, count);
    }

    /**
     * Adapter over the current folder's File array. It uses separate row layouts for folders and
     * files and reads the selection from the shared store.
     */
    protected class FileListAdapter extends BaseAdapter {
        protected File[] files;
        protected final SimpleDateFormat dateFormat;
        protected LayoutInflater inflater;

        {
            // One date formatter per adapter instance, used for every file row.
            dateFormat = new SimpleDateFormat(DATE_FORMAT_PATTERN);
        }

        public FileListAdapter(final Context context, final File[] files) {
            setFiles(files);
            inflater = LayoutInflater.from(context);
        }

        /**
         * Null marks the data invalid; a non-null array, even an empty one, reports a normal
         * change.
         */
        public void setFiles(final File[] files) {
            this.files = files;
            if (files == null) {
                notifyDataSetInvalidated();
            } else {
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return (files != null) ? files.length : DEFAULT_ZERO;
        }

        @Override
        public Object getItem(final int position) {
            return (files != null) ? files[position] : null;
        }

        @Override
        public long getItemId(final int position) {
            // The row id is the File's hashCode.
            return (files != null) ? files[position].hashCode() : DEFAULT_ZERO;
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE_COUNT;
        }

        @Override
        public int getItemViewType(final int position) {
            return (files[position].isDirectory()) ? DEFAULT_ZERO : 1;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View v = convertView;
            final File item = files[position];
            // The last-modified time is formatted with the pattern above and upper-cased, so the
            // month name appears in capitals.
            final String formattedDate = dateFormat.format(item.lastModified()).toUpperCase();
            // Because getItemViewType keeps folders and files apart, a recycled view always
            // carries the holder type that matches the item, so the casts below hold.
            if (v == null) {
                if (!item.isDirectory()) {

                    // File item cell view
                    final FileViewHolder holder = new FileViewHolder();

                    v = inflater.inflate(fileLayoutRes, null);
                    holder.iconView = ((ImageView) v.findViewById(R.id.fileIcon));
                    holder.nameText = ((TextView) v.findViewById(R.id.fileName));
                    holder.sizeText = ((TextView) v.findViewById(R.id.fileDate));
                    holder.extensionText = ((TextView) v.findViewById(R.id.fileType));
                    holder.checkBox = ((CheckBox) v.findViewById(R.id.selectFileMark));

                    v.setTag(holder);
                } else {

                    // Folder item cell view
                    final FolderViewHolder holder = new FolderViewHolder();

                    v = inflater.inflate(folderLayoutRes, null);
                    holder.iconView = ((ImageView) v.findViewById(R.id.folderIcon));
                    holder.nameText = ((TextView) v.findViewById(R.id.folderName));
                    v.setTag(holder);
                }
                // Rows are made non-focusable so that the list's item click still fires for the
                // row.
                v.setFocusable(false);
            }
            if (!item.isDirectory()) {
                // File item cell view
                final FileViewHolder holder = (FileViewHolder) v.getTag();
                holder.nameText.setText(item.getName());
                // The listener is set again on every bind, because a recycled row can now stand
                // for a different position.
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleItem(holder, position);
                    }
                });

                holder.sizeText.setText(formatSize(item.length()) + ", " + formattedDate);
                String name = item.getName();
                // For "report.pdf" the dot is at 6: the extension is "pdf" and the name shows
                // "report.", dot kept. A name with no dot or a leading dot, such as ".nomedia",
                // takes the default icon and has no extension.
                int index = name.lastIndexOf(".");
                if (index > 0) {
                    String extension = name.substring(index + 1);
                    FileHelper.setIconForExtension(
                            v.getResources(),
                            holder.iconView,
                            extension);
                    holder.extensionText.setText(extension);
                    holder.nameText.setText(name.substring(0, index+1));
                } else {
                    holder.iconView.setImageResource(R.drawable.file_icon_default);
                    holder.extensionText.setText(EMPTY_STRING);
                }
                // The checkbox and the row background both follow the store's state for this path.
                holder.checkBox.setChecked(((BrowserSelectionState) selectionStore).isSelected(item.getAbsolutePath()));
                if (holder.checkBox.isChecked()) {
                    v.setBackgroundColor(getResources().getColor(R.color.file_selected_background));
                } else {
                    v.setBackgroundColor(getResources().getColor(R.color.file_background));
                }
            } else {
                final FolderViewHolder holder = (FolderViewHolder) v.getTag();
                holder.nameText.setText(item.getName());
                // In folder-only mode the folder icon loses its padding.
                if (host.isFolderOnly()) {
                    holder.iconView.setPadding(0, 0, 0, 0);
                }
            }
            return v;
        }

        /**
         * Flips the item's selection in the store and on its checkbox, then resets select mode and
         * redraws the rows and the summary, like a row tap.
         */
        private void toggleItem(FileViewHolder holder, int position) {
            if (((BrowserSelectionState) selectionStore).isSelected(files[position].getAbsolutePath())) {
                holder.checkBox.setChecked(false);
                selectionStore.setSelected(files[position].getAbsolutePath(), false);
            } else {
                holder.checkBox.setChecked(true);
                selectionStore.setSelected(files[position].getAbsolutePath(), true);
            }
            selectAllMode = true;
            listView.invalidateViews();
            updateSelectionSummary();
        }
    }

    /**
     * Views of a file row; sizeText is bound to the view that shows both size and date.
     */
    private static class FileViewHolder {
        CheckBox checkBox;
        ImageView iconView;
        TextView nameText;
        TextView extensionText;
        TextView sizeText;
    }

    /**
     * Views of a folder row.
     */
    protected static class FolderViewHolder {
        TextView nameText;
        ImageView iconView;
    }
}
