/*
 * Renders the scanner's home list, where each row is either a folder or a scanned document, and
 * puts the file operations behind its taps, long presses and popup menu. getView decides per row
 * whether it is a folder, from a "Folder_" name or the selected flag, and picks the directory
 * layout or the document layout to match. Rename, delete and move all work straight on the file
 * system through java.io.File and FileUtils, then reload the host MainActivity's current directory
 * so the list shows the change. Tapping a document opens DocDisplayActivity, and a 300 ms guard
 * held in a field shared by all rows drops rapid repeat taps.
 */
package com.cyvolix.documentscanner.home_activity.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.ResourcesFlusher;

import com.cyvolix.documentscanner.R;
import com.cyvolix.documentscanner.dao.FileAccessor;
import com.cyvolix.documentscanner.documentdisplay_activity.DocDisplayActivity;
import com.cyvolix.documentscanner.helpers.FileUtils;
import com.cyvolix.documentscanner.home_activity.MainActivity;
import com.cyvolix.documentscanner.home_activity.adapter.data.Item;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.ocpsoft.prettytime.PrettyTime;

import unnamed.StringHelper;

/**
 * The raw ArrayAdapter is backed by the same list passed to super, so getCount and getItem both
 * read the caller's items list.
 */
public class FileArrayAdapter extends ArrayAdapter {

    public final Activity activity;
    public final List<Item> items;
    public final FileAccessor fileAccessor;

    /**
     * Shared by every document row, so a tap on any row blocks taps on all rows for 300 ms. It
     * starts at construction time, so taps in the first 300 ms after the adapter is built are
     * ignored too.
     */
    public long lastClickTime = System.currentTimeMillis();

    /**
     * The activity supplies inflaters, strings and dialogs, and is cast to MainActivity for
     * reloads. fileAccessor is only used here for its context when showing toasts.
     */
    public FileArrayAdapter(Activity activity, FileAccessor fileAccessor, List<Item> items) {
        super(activity, R.layout.layout_list_item, items);
        this.activity = activity;
        this.items = items;
        this.fileAccessor = fileAccessor;
    }

    /**
     * Indexes items directly, with the same bounds as List.get.
     */
    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    /**
     * Builds a row for position in two ways. Folder rows are inflated fresh on every call and
     * ignore convertView. Document rows reuse convertView only when it holds the document layout.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Item item = items.get(position);

        // A row counts as a folder when its file name contains "Folder_" or it is marked selected.
        // The selected case covers the "up" entry, which gets the folder-up icon below.
        boolean folderItem = false;
        // detect if we have folder or an image file
        if (new File(item.path).getName().contains("Folder_") || item.selected) {
            folderItem = true;
        }

        if (folderItem) {

            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing a null parent means layout params from a parent are not applied, and
            // convertView is never reused for folder rows.
            View v = vi.inflate(R.layout.layout_list_item_directory, null);

            // A long press opens a dialog with two choices: rename (positive button) or delete
            // (negative button). Returning true consumes the event so the short-click listener
            // does not also fire.
            View.OnLongClickListener longClickListener = view -> {

                String path = item.path;

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(activity.getString(R.string.folder_operations));
                builder.setMessage(activity.getString(R.string.what_do_you_want_folder));
                builder.setPositiveButton(activity.getString(R.string.rename_folder), (dialog, which) -> {

                    File file = new File(path);

                    // ask user for name
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

                    dialogBuilder.setTitle(activity.getString(R.string.dialog_title_folder_rename));
                    dialogBuilder.setMessage(activity.getString(R.string.dialog_body_folder_name));

                    // set an edit text as a view to show in alert dialog
                    final EditText input = new EditText(activity);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    input.setLayoutParams(lp);
                    input.setHint(R.string.hint_input_name);
                    dialogBuilder.setView(input);
                    dialogBuilder.setIcon(R.drawable.ic_mode_edit);
                    // The empty handler only makes the positive button exist. Its real listener is
                    // replaced after show().
                    dialogBuilder.setPositiveButton(activity.getString(R.string.dialog_button_yes), (dialog1, which1) -> {

                    });

                    // The dialog must be shown before getButton returns a non-null button.
                    // Replacing that button's click listener keeps it from closing the dialog on
                    // its own, so invalid input leaves the dialog open for another try.
                    AlertDialog alertDialogFile = dialogBuilder.create();
                    alertDialogFile.show();
                    alertDialogFile.getButton(DialogInterface.BUTTON_POSITIVE)
                            .setOnClickListener(view13 -> {
                                String fileName = input.getText().toString();
                                // The target sits in the same parent directory and is built from
                                // the "Folder_" prefix and the typed text through
                                // StringHelper.concat. That keeps the name recognisable to the
                                // folder test in getView.
                                File renamed = new File(file.getParentFile(), StringHelper.concat("Folder_", fileName));
                                boolean status = false;
                                // the new name must be free, non-empty and without characters illegal in file names
                                validation:
                                {
                                    try {
                                        // Checks run in order: existence, then emptiness, then
                                        // illegal characters. For example, typing Work when
                                        // Folder_Work already exists shows the exists toast and
                                        // skips the rest. Each break jumps out of the labelled
                                        // block with status still false, which also skips the
                                        // generic failure toast below.
                                        if (renamed.exists()) {
                                            ResourcesFlusher.showToast(fileAccessor.context, R.string.dialog_button_folder_exist);
                                            break validation;
                                        }
                                        if (fileName.isEmpty()) {
                                            ResourcesFlusher.showToast(fileAccessor.context, R.string.provide_some_name);
                                            break validation;
                                        }
                                        // Rejects newline, carriage return, <, >, /, :, *, ?, "
                                        // and |. On a hit the toast shows the full rejected name,
                                        // including the prefix.
                                        if (Pattern.compile("[\n\r<>/\\:*?\"|]").matcher(fileName).find()) {
                                            ResourcesFlusher.showToast(fileAccessor.context,
                                                    fileAccessor.context.getString(R.string.toast_error_fail_folder_create_illegal_chars)
                                                            + "\n\n" + renamed.getName());
                                            break validation;
                                        }
                                        // File.renameTo reports failure by returning false rather
                                        // than throwing. That false leads to the rename-failure
                                        // toast just below.
                                        status = file.renameTo(renamed);
                                    } catch (Exception e) {
                                        ResourcesFlusher.showToast(fileAccessor.context,
                                                fileAccessor.context.getString(R.string.toast_error_fail_folder_rename)
                                                        + "\n\n" + renamed.getName());
                                        e.printStackTrace();
                                    }
                                    if (!status) {
                                        ResourcesFlusher.showToast(fileAccessor.context,
                                                fileAccessor.context.getString(R.string.toast_error_fail_folder_rename)
                                                        + "\n\n" + renamed.getName());
                                    }
                                }
                                // On any validation or rename failure, the dialog stays open and
                                // the list is left as it is.
                                if (!status) {
                                    return;
                                }

                                // Reloading currentDir rebuilds the listing so the renamed folder
                                // appears. This is skipped when the adapter is hosted by another
                                // activity.
                                if (activity instanceof MainActivity) {
                                    MainActivity mainActivity = (MainActivity) activity;
                                    mainActivity.loadDirectory(mainActivity.currentDir);
                                }
                                alertDialogFile.dismiss();
                            });
                });
                // Delete goes through a second confirmation dialog, and nothing is removed until
                // the user confirms.
                builder.setNegativeButton(activity.getString(R.string.delete_folder), (dialog, which) -> {

                    AlertDialog.Builder builder1 = new AlertDialog.Builder(getContext());
                    builder1.setTitle(activity.getString(R.string.dialog_title_confirm_folder_delete));
                    builder1.setIcon(R.drawable.ic_done_white_no_circle);
                    // The message shows the folder's display name with every "Folder_" occurrence
                    // removed. For example, Folder_Work is shown as Work.
                    String msgBody = activity.getString(R.string.dialog_body_confirm_folder_delete) + "\n" + new File(path).getName().replaceAll("Folder_", "");
                    builder1.setMessage(msgBody);
                    builder1.setNegativeButton(activity.getString(R.string.dialog_button_no), (dialog1, which1) -> dialog1.dismiss());
                    builder1.setPositiveButton(activity.getString(R.string.dialog_button_sure), (dialog1, which1) -> {

                        boolean status = false;
                        try {
                            // FileUtils.deleteFileWithOriginal decides success. An exception
                            // leaves status false, so it ends in the same error toast as a false
                            // return.
                            status = FileUtils.deleteFileWithOriginal(path);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (!status) {
                            Toast.makeText(getContext(), R.string.toast_error_delete, Toast.LENGTH_LONG).show();
                        } else {
                            if (activity instanceof MainActivity) {
                                MainActivity mainActivity = (MainActivity) activity;
                                mainActivity.loadDirectory(mainActivity.currentDir);
                            }
                        }
                    });
                    builder1.show();
                });
                builder.show();

                return true;
            };

            // A short tap opens the folder by loading its path into MainActivity.
            View.OnClickListener clickListener = view -> {
                File file = new File(item.path);
                ((MainActivity) activity).loadDirectory(file);
            };

            TextView firstLine = v.findViewById(R.id.TextView01);
            TextView fileName = v.findViewById(R.id.TextView02);

            RelativeLayout relativeLayout = v.findViewById(R.id.relative_layout);
            // name goes in the first text line and description in the second. For folder rows,
            // fileAccessor is not used here.
            firstLine.setText(item.name);
            fileName.setText(item.description);
            relativeLayout.setOnClickListener(clickListener);
            relativeLayout.setOnLongClickListener(longClickListener);

            // Only selected rows change the icon. Other folder rows keep whatever icon the
            // directory layout declares.
            if (item.selected) {
                ImageView imgIcon = v.findViewById(R.id.fd_Icon1);
                imgIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_folderup_black));
            }
            return v;

        } else {

            View v = convertView;
            // A recycled view is reused only if it has the more_menu view, which the directory
            // layout is assumed not to have. Otherwise a folder row could be recycled into a
            // document row.
            if (v == null || v.findViewById(R.id.more_menu) == null) {
                // inflate layout
                LayoutInflater vi;
                vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.layout_list_item, null);
            }

            // find all views from inflated layout
            TextView firstLine = v.findViewById(R.id.TextView01);
            TextView fileName = v.findViewById(R.id.TextView02);
            TextView dateView = v.findViewById(R.id.TextViewDate);
            ImageView moreMenu = v.findViewById(R.id.more_menu);
            RelativeLayout relativeLayout = v.findViewById(R.id.relative_layout);
            ImageView imgIcon = v.findViewById(R.id.fd_Icon1);

            // check if directory contains files (images)
            // and show the first one as thumbnail
            File file = new File(item.path);
            // A document is a directory here. File.listFiles gives no guaranteed order, so "first"
            // is whichever entry it returns at index 0. It also returns null when the path is not
            // a readable directory, which falls through to the placeholder.
            File[] listFile = file.listFiles();
            if (listFile != null && listFile.length > 0) {
                RequestManager requestManager = Glide.with(activity);
                Uri uri = Uri.fromFile(listFile[0]);
                // Glide first shows a copy at one tenth of full size and then the full image in
                // the row's icon.
                requestManager.load(uri).thumbnail(0.1f).into(imgIcon);
            } else {
                // in case we have no files inside this, show the placeholder icon
                imgIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_panorama_black_24dp));
            }

            // The three-dot icon opens a popup whose entries are handled by id: delete, rename,
            // share and move to folder.
            moreMenu.setOnClickListener(v1 -> {
                PopupMenu popup = new PopupMenu(getContext(), v1);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.popup_menu, popup.getMenu());
                popup.show();
                // Item ids that match no case do nothing. The listener still returns true, which
                // marks the click as handled.
                popup.setOnMenuItemClickListener(item1 -> {

                    switch (item1.getItemId()) {
                        case R.id.delete:

                            String path = item.path;

                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(activity.getString(R.string.dialog_title_confirm_delete));
                            builder.setIcon(R.drawable.ic_done_white_no_circle);
                            // Unlike the folder dialog, the full file name is shown here without
                            // any prefix stripped.
                            String msgBody = activity.getString(R.string.dialog_body_confirm_delete) + "\n" + new File(path).getName();
                            builder.setMessage(msgBody);
                            builder.setNegativeButton(activity.getString(R.string.dialog_button_no), (dialog, which) -> dialog.dismiss());
                            builder.setPositiveButton(activity.getString(R.string.dialog_button_sure), (dialog, which) -> {

                                boolean status = false;
                                try {
                                    // Success is reported by FileUtils.deleteFileWithOriginal. A
                                    // false result or an exception both show the document-delete
                                    // error.
                                    status = FileUtils.deleteFileWithOriginal(path);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (!status) {
                                    Toast.makeText(getContext(), R.string.error_delete_document, Toast.LENGTH_LONG).show();
                                } else {
                                    if (activity instanceof MainActivity) {
                                        MainActivity mainActivity = (MainActivity) activity;
                                        mainActivity.loadDirectory(mainActivity.currentDir);
                                    }
                                }
                            });
                            builder.show();
                            break;

                        // Works like the folder rename, except the typed text is used as the new
                        // name with no prefix added.
                        case R.id.rename:

                            String path1 = item.path;
                            File file1 = new File(path1);

                            // ask user for name
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

                            dialogBuilder.setTitle(activity.getString(R.string.rename_document));
                            dialogBuilder.setMessage(activity.getString(R.string.dialog_document_name));

                            // set an edit text as a view to show in alert dialog
                            final EditText input = new EditText(activity);
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT);
                            input.setLayoutParams(lp);
                            input.setHint(R.string.hint_input_name);
                            dialogBuilder.setView(input);
                            dialogBuilder.setIcon(R.drawable.ic_mode_edit);
                            // This placeholder handler exists only so getButton can return the
                            // positive button, whose listener is replaced after show().
                            dialogBuilder.setPositiveButton(activity.getString(R.string.dialog_button_yes), (dialog, which) -> {

                            });

                            AlertDialog alertDialogFile = dialogBuilder.create();
                            alertDialogFile.show();
                            alertDialogFile.getButton(DialogInterface.BUTTON_POSITIVE)
                                    .setOnClickListener(view -> {

                                        String fileName1 = input.getText().toString();
                                        // The document stays in its current parent. For example,
                                        // renaming .../Scan1 to Invoice gives .../Invoice.
                                        File renamed = new File(file1.getParentFile(), fileName1);
                                        boolean status = false;
                                        // the new name must be free, non-empty and without characters illegal in file names
                                        validation:
                                        {
                                            try {
                                                // Same order as the folder rename: an existing name
                                                // stops first, then an empty one, then one with
                                                // illegal characters. Any of these keeps the dialog
                                                // open.
                                                if (renamed.exists()) {
                                                    ResourcesFlusher.showToast(fileAccessor.context, R.string.dialog_button_document_exist);
                                                    break validation;
                                                }
                                                if (fileName1.isEmpty()) {
                                                    ResourcesFlusher.showToast(fileAccessor.context, R.string.provide_some_name);
                                                    break validation;
                                                }
                                                if (Pattern.compile("[\n\r<>/\\:*?\"|]").matcher(fileName1).find()) {
                                                    ResourcesFlusher.showToast(fileAccessor.context,
                                                            fileAccessor.context.getString(R.string.toast_error_fail_folder_create_illegal_chars)
                                                                    + "\n\n" + renamed.getName());
                                                    break validation;
                                                }
                                                // Only a successful renameTo sets status to true.
                                                // The validation exits and the catch block both
                                                // leave it false.
                                                status = file1.renameTo(renamed);
                                            } catch (Exception e) {
                                                ResourcesFlusher.showToast(fileAccessor.context,
                                                        fileAccessor.context.getString(R.string.toast_error_fail_document_rename)
                                                                + "\n\n" + renamed.getName());
                                                e.printStackTrace();
                                            }
                                            if (!status) {
                                                ResourcesFlusher.showToast(fileAccessor.context,
                                                        fileAccessor.context.getString(R.string.toast_error_fail_document_rename)
                                                                + "\n\n" + renamed.getName());
                                            }
                                        }
                                        // The dialog is dismissed only after a successful rename
                                        // and a reload of the list.
                                        if (!status) {
                                            return;
                                        }

                                        if (activity instanceof MainActivity) {
                                            MainActivity mainActivity = (MainActivity) activity;
                                            mainActivity.loadDirectory(mainActivity.currentDir);
                                        }
                                        alertDialogFile.dismiss();
                                    });
                            break;

                        // The document path is passed unchanged to ResourcesFlusher.share, with
                        // the activity.
                        case R.id.share:
                            ResourcesFlusher.share(activity, item.path);
                            break;

                        // Moves the document into a chosen "Folder_" directory under the scanner
                        // root, or back into the root itself.
                        case R.id.folder:

                            String path3 = item.path;
                            final File file2 = new File(path3);
                            // The root comes from FileUtils.getScannerDir, and the folder choices
                            // come from its direct entries.
                            final File dir = new File(FileUtils.getScannerDir());
                            List<File> folders;
                            folders = listFolders(dir.listFiles());

                            // show user available folder names
                            String[] folderArrayP = new String[folders.size() + 1];
                            int index = 0;
                            for (File folder : folders) {
                                folderArrayP[index] = folder.getName().replace("Folder_", "");
                                index++;
                            }

                            // last is our docs scanner folder
                            folderArrayP[index] = activity.getString(R.string.folder_doc_scanner);
                            // Appending dir after the names keeps the list aligned with the array,
                            // so the last entry's index resolves to the root.
                            folders.add(dir);

                            AlertDialog.Builder builder2 = new AlertDialog.Builder(getContext());
                            builder2.setTitle(activity.getString(R.string.dialog_title_choose_folder));
                            // which is the tapped entry's index into folderArrayP, and folders
                            // holds the same entries in the same order.
                            builder2.setItems(folderArrayP, (dialog, which) -> {

                                boolean status = false;
                                try {

                                    File moved;
                                    // For the last entry, which equals the folder count taken
                                    // before dir was appended. folders.get(which) then returns
                                    // dir, so the document lands in the root either way.
                                    if (which == folders.size()) {
                                        // move file to root (docScanner)
                                        moved = new File(dir.getAbsolutePath() + "/" + file2.getName());
                                    } else {
                                        // move to folder
                                        moved = new File(folders.get(which).getAbsolutePath() + "/" + file2.getName());
                                    }
                                    // Only the document's own move decides success. For example,
                                    // .../Scan1 moved to Folder_Work becomes
                                    // .../Folder_Work/Scan1.
                                    status = file2.renameTo(moved);
                                    if (status) {
                                        // also move the companion file at the derived path
                                        try {
                                            // The companion file is moved to the path
                                            // FileUtils.toOriginalPath derives from the new
                                            // location, with its parent directories created first.
                                            // Its renameTo result and any exception here are
                                            // ignored, so a failure leaves it behind without
                                            // changing status.
                                            File original = new File(FileUtils.toOriginalPath(file2.getAbsolutePath()));
                                            File movedOriginal = new File(FileUtils.toOriginalPath(moved.getAbsolutePath()));
                                            movedOriginal.getParentFile().mkdirs();
                                            original.renameTo(movedOriginal);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // A failed move shows a toast. A successful one reloads the
                                // current directory, and the moved document disappears from this
                                // list.
                                if (!status) {
                                    Toast.makeText(getContext(), R.string.dialog_error_moving_document, Toast.LENGTH_LONG).show();
                                } else {
                                    if (activity instanceof MainActivity) {
                                        MainActivity mainActivity = (MainActivity) activity;
                                        mainActivity.loadDirectory(mainActivity.currentDir);
                                    }
                                }
                            });
                            AlertDialog alertDialog = builder2.create();
                            alertDialog.show();
                            break;
                    }
                    return true;
                });
            });

            // Tapping the row body opens the document viewer. Taps less than 300 ms after the last
            // accepted one are dropped, and those dropped taps do not reset the timer.
            relativeLayout.setOnClickListener(v1 -> {

                final long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime < 300) {
                    return;
                }
                lastClickTime = currentTime;

                Intent intent = new Intent(getContext(), DocDisplayActivity.class);
                // The document directory's path is passed under the "currentDir" extra.
                intent.putExtra("currentDir", item.path);
                activity.startActivity(intent);
            });

            // The null checks allow a layout that lacks one of these views.
            if (firstLine != null) {
                firstLine.setText(item.name);
            }
            if (fileName != null) {
                fileName.setText(item.description);
            }
            // PrettyTime formats item.date as a relative phrase measured from the current moment.
            if (dateView != null) {
                // get time ago
                dateView.setText(new PrettyTime().format(item.date));
            }
            return v;
        }

    }

    /**
     * Collects the entries of files whose names contain "Folder_". files must be non-null, or the
     * loop throws.
     */
    public final List<File> listFolders(File[] files) {

        ArrayList<File> foldersA = new ArrayList<>();

        // Each match is kept in the same order as the input array, and all other entries are
        // skipped.
        for (File file : files) {
            if (file.getName().contains("Folder_")) {
                foldersA.add(file);
                // The recursive call's returned list is not added to foldersA, so only entries of
                // the given array appear in the result.
                listFolders(file.listFiles());
            }
        }
        return foldersA;
    }

}
