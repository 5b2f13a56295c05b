/*
 * Lets the user list, create, edit and delete custom waypoint types (kind 2 entries of the map's
 * type table), each with a name, description, optional icon image, anchor point and optional form.
 * loadItems copies the kind-2 entries into tipos, bindItem renders them, and a tap opens an
 * options menu that leads to the editor dialog, the form builder or a delete confirmation. The
 * editor writes a new or replacing IconEntry into tipos and sets modified. Picking an icon closes
 * the editor, parks its fields in the pending fields, and reopens it from onActivityResult.
 * Leaving through home saves tipos in the background, and only when modified is set.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.AlertDialog2;
import unnamed.CustomDialog;
import unnamed.FormLoader;
import unnamed.TrackRepository;
import unnamed.IconEntry;
import unnamed.BitmapUtils;
import unnamed.ChoiceDialog2;
import unnamed.FileUtils;
import unnamed.ShowcaseText;
import unnamed.MapOverlayItem;

public class ActivityWptTiposManager extends ActivityGenericList {
    /**
     * Position in tipos of the row last tapped; the options menu, the delete confirmation and the
     * form builder result all act on it, so each of them checks it against the list bounds first.
     */
    public int selectedIndex;
    /**
     * Set by every add, edit, form change or removal; saveAndExit writes the file only when it is
     * true.
     */
    public boolean modified;

    public final ArrayList<IconEntry> tipos = new ArrayList<>();
    /**
     * Id handed to the next new type. loadItems raises it above every existing kind-2 id, and
     * onConfirmTipo increments it after each add, so new ids do not collide with loaded ones.
     */
    public int nextId = 50000;

    /**
     * Editor contents stashed while the file picker is open, because the editor dialog is
     * dismissed before the picker starts and has to be rebuilt from these when the result arrives.
     */
    public String pendingTipo, pendingMsg, imageUrl;
    public int pendingId;
    public boolean pendingEdit;

    /**
     * Anchor of the icon as fractions of its width and height, clamped to 0..1; 0.5,0.5 is the
     * centre.
     */
    public float anchorX = 0.5f, anchorY = 0.5f;

    public final View.OnClickListener itemClickListener = this::onItemTagClick;

    private void saveAndExit() {
        // Writing to disk runs on the executor with a progress dialog up; saveInBackground posts
        // onSaveDone back to the UI thread, which closes the dialog and finishes the activity.
        if (modified) {
            displayProgressDialog(getString(R.string.proceso_largo), null, false);

            aplicacion.mainExecutor.execute(this::saveInBackground);


        } else finish();
    }
    public static void evictIcon(IconEntry entry){
        TrackRepository.removeTracksOfFolder(entry.id);
    }

    private void onItemTagClick(View view){
        // The row's tag is its list position, set in bindItem.
        selectedIndex = (int) view.getTag();
        showActionMenu(98);
    }
    /*
        actions: 98 options menu, 99 delete confirmation
     */
    public static void evictIconAsync(IconEntry entry){
       TrackRepository.removeTracksOfFolder(entry.id);
    }
    private void showActionMenu(int action){
        if (action==98) {
            IconEntry entry = tipos.get(selectedIndex);
            // When config.killed is set a shorter option array is used; onOptionSelected shifts
            // its indexes to match.
            String[] opts = getResources().getStringArray(aplicacion.config.killed?R.array.opts_wpt_tipo_lite:R.array.opts_wpt_tipo);
            // Entries that already have a form get the second option relabelled as editing that
            // form.
            if (!aplicacion.config.killed&&entry.getForm()!=null) opts[1]=getString(R.string.edit_form);
            new ChoiceDialog2().show(this,(di, item) -> onOptionSelected(entry, di, item), opts,getString(R.string.options));
        }else if (action==99){
            // ask before delete
            new AlertDialog2(this, 3, false)
                    .setTitle(getString(R.string.delete))
                    .setMessage(getString(R.string.confirma_borrado))
                    .setCancelOnOutside(true)
                    .setNegativeButton(getString(R.string.no), AlertDialog2::close)
                    .setPositiveButton(getString(R.string.yes),  a -> onDeleteConfirmed(a))
                    .show();
        }
    }
    private void showHelp(){
        uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence mSHDrawer = new uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence(this);
        mSHDrawer.setConfig(ShowcaseText.createConfig(this));
        String mExitMrk, mNextMark;
        mExitMrk = getString(R.string.exit2);
        mNextMark = getString(R.string.next);

        mSHDrawer.addSequenceItem(ShowcaseText.createItem(this, findViewById(R.id.menu_new_tipo), getString(R.string.h_wpt_tipos)));
        mSHDrawer.b(findViewById(R.id.menu_new_tipo), getString(R.string.h_new_tipo), mNextMark, mExitMrk);

        mSHDrawer.start();
    }
    private void saveTipos() {

        // The file lives under the folder given by config.label; the type table is reloaded right
        // after so other screens see the saved types.
        new FormLoader().saveTypes(new File(Aplicacion.instance.config.label + "customwpts.txt"), tipos);

        MapOverlayItem.getTypeTable().reload();
    }


    public final void onSaveDone(){

        dismissProgressDialog();


        finish();

    }
    public final void saveInBackground(){
        saveTipos();
        // The save runs off the UI thread, so dismissing the dialog and finishing must be posted
        // back to it.
        runOnUiThread(this::onSaveDone);

    }

    /**
     * Highlights the cell at column x, row y of the 3x3 anchor grid and tints the rest with the
     * theme base colour; passing -1,-1 leaves no cell highlighted, used when the anchor is not on
     * the grid.
     */
    public final void tintGrid(int x, int y, ImageView[][] Ims){
        for (int fila=0;fila<3;fila++){
            for (int col=0;col<3;col++){
                if (col==x&&fila==y){
                    Ims[y][x].setImageTintList(ColorStateList.valueOf(getColor(R.color.gray_r)));
                }else{
                    Ims[fila][col].setImageTintList(ColorStateList.valueOf(getColor(aplicacion.config.darkTheme? R.color.base_d: R.color.base_l)));
                }
            }
        }
    }

    public final void onConfirmTipo(EditText Tv_tipo,EditText et_xpercent,boolean edit, int index, EditText Tv_msg, EditText et_ypercent , DialogInterface dialog, int whichButton) {
        String str_tipo = Tv_tipo.getText().toString();
        // An empty name closes the editor with a toast and nothing saved.
        if (str_tipo.isEmpty()) {
            safeToast(R.string.err_type_w, 3);
            return;
        }
        try {
            // Clamps the parsed value into 0..1, so 1.7 becomes 1 and -0.2 becomes 0; text that
            // does not parse reopens the editor with the typed name and message and the last valid
            // anchor.
            anchorX = Math.max(0, Math.min(1, Float.parseFloat(et_xpercent.getText().toString())));
        } catch (Exception ignored) {
            Aplicacion.instance.showToastMessage(getString(R.string.wrong_x_value, "X"), 0, 3);
            showTipoEditor(edit, index, Tv_tipo.getText().toString(), Tv_msg.getText().toString(), imageUrl, anchorX, anchorY);
            return;
        }
        try {
            anchorY = Math.max(0, Math.min(1, Float.parseFloat(et_ypercent.getText().toString())));
        } catch (Exception ignored) {
            Aplicacion.instance.showToastMessage(getString(R.string.wrong_x_value, "Y"), 0, 3);
            showTipoEditor(edit, index, Tv_tipo.getText().toString(), Tv_msg.getText().toString(), imageUrl, anchorX, anchorY);
            return;
        }
        // Kind 2 is the same kind loadItems filters on, so the entry is listed again next time.
        IconEntry entry = new IconEntry(index, 2, str_tipo, Tv_msg.getText().toString(),imageUrl,anchorY,anchorX);
        if (edit) {
            // Editing swaps the entry with the matching id in place: the new entry is inserted at
            // the old one's index, pushing it one slot down, and the old one is then removed by
            // identity, so the list order is kept.
            for (IconEntry existing : tipos) {
                if (existing.id == index) {
                    int idx = tipos.indexOf(existing);
                    tipos.add(idx, entry);
                    tipos.remove(existing);
                    break;
                }
            }
        } else {
            // A new entry takes the id it was opened with, nextId from the menu handler, so nextId
            // moves on to the following free id.
            tipos.add(entry);
            nextId++;
        }
        modified = true;
        refreshList();
    }

    public final void onPickImage(CustomDialog d, EditText Tv_tipo, EditText Tv_msg, boolean edit, int index, EditText et_xpercent, EditText et_ypercent, View v){
        d.dismissDialog();


        // The dialog is already dismissed, so these values must outlive it until onImagePicked
        // rebuilds the editor.
        pendingTipo = Tv_tipo.getText().toString();
        pendingMsg = Tv_msg.getText().toString();
        pendingEdit = edit;
        pendingId = index;
        try {
            // Both anchors are committed only if both parse; otherwise the previous anchorX and
            // anchorY stay.
            float x = Math.max(0, Math.min(1, Float.parseFloat(et_xpercent.getText().toString())));
            float y = Math.max(0, Math.min(1, Float.parseFloat(et_ypercent.getText().toString())));
            anchorX = x;
            anchorY = y;
        } catch (Exception ignored) {
        }

        // Request code 11 routes the result to the picker branch of onActivityResult; the pattern
        // accepts png, jpg and svg names in any letter case.
        FileUtils.pickFile(this, aplicacion.config.label, 11, "(?si).*\\.(png|jpg|svg)$", false);


    }

    public final void onGridCellClick(EditText et_xpercent, EditText et_ypercent, ImageView[][] Ims, View v){
        // Tags hold "x,y" written with Locale.US, so the decimal point always parses here whatever
        // the device locale.
        String[] xy = v.getTag().toString().split(",");
        double x = Double.parseDouble(xy[0]);
        double y = Double.parseDouble(xy[1]);
        anchorX = (float) x;
        anchorY = (float) y;
        et_xpercent.setText(String.valueOf(x));
        et_ypercent.setText(String.valueOf(y));
        // Converts the anchor back to grid indexes: column is x*2 and row is 2-y*2 because row 0
        // is the top. For x=0.5, y=0 this gives column 1, row 2, the bottom centre cell.
        tintGrid((int)(x*2),(int)(2-y*2),Ims);
    }

    public final void onPercentFocusChanged(EditText et_xpercent, EditText et_ypercent, ImageView[][] Ims, View v, boolean hasFocus){
        if (!hasFocus){
            try {
                float x = Math.max(0, Math.min(1, Float.parseFloat(et_xpercent.getText().toString())));
                float y = Math.max(0, Math.min(1, Float.parseFloat(et_ypercent.getText().toString())));
                // Only the nine values built from 0, 0.5 and 1 match a grid cell; for example 0.3
                // leaves the grid unhighlighted.
                if ((x==0||x==1||x==0.5f)&&(y==0||y==1||y==0.5f)){
                    tintGrid((int)(x*2),(int)(2-y*2),Ims);
                }else{
                    tintGrid(-1,-1,Ims);
                }
            } catch (Exception ignored) {
                Aplicacion.instance.showToastMessage(getString(R.string.wrong_x_value, "X"), 0, 3);
                et_xpercent.setText("0.5");

            }

        }
    }

    public final void onImagePicked(List list, List uriList, List paired){
        String imagenUrlPath;
        // A non-null list holds file paths; otherwise the picker supplied content URIs, whose
        // string form showTipoEditor can open through the content resolver.
        if (list!=null){
            if (!list.isEmpty()) {
                imagenUrlPath = (String) list.get(0);
                showTipoEditor(pendingEdit, pendingId, pendingTipo, pendingMsg, imagenUrlPath, anchorX, anchorY);

            }
        }else{
            if (!uriList.isEmpty()) {
                imagenUrlPath = ((Uri) uriList.get(0)).toString();
                showTipoEditor(pendingEdit, pendingId, pendingTipo, pendingMsg, imagenUrlPath, anchorX, anchorY);
            }
        }

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 999 is the form builder started from onOptionSelected; 11 is the icon file picker
        // started from onPickImage.
        if (requestCode==999){
            if (resultCode==Activity.RESULT_OK && data != null) {
                String ss = data.getStringExtra("form");
                if (selectedIndex >-1 && selectedIndex <tipos.size()){
                    // A form string shorter than three characters is stored as null, which removes
                    // the form from the type.
                    if (ss == null || ss.length() < 3) {
                        ss = null;
                    }
                    tipos.get(selectedIndex).setForm(ss);
                    modified = true;
                    refreshList();
                }

            }
        }else if (requestCode==11){
            if(resultCode==Activity.RESULT_OK) {

                FileUtils.processPickResult(data, this::onImagePicked);



            }
        }

    }


    public final void onOptionSelected(IconEntry entry, DialogInterface dialog, int item){
        // With the shorter option array the second choice is delete, so index 1 is moved to 2.
        if (aplicacion.config.killed && item==1) item++;
        switch (item) {
            case 0: // Editar
                showTipoEditor(true, entry.id, entry.name, entry.description, entry.getImagePath(), entry.anchorX, entry.anchorY);
                break;
            case 1:
                Intent i = new Intent(ActivityWptTiposManager.this, ActivityFormBuilder.class);
                i.putExtra("tipoWpt", entry.name);
                i.putExtra("form", entry.getForm());
                // The edited form comes back through onActivityResult with request code 999 and is
                // applied to selectedIndex.
                startActivityForResult(i, 999);
                break;
            case 2: // Borrar ASK
                showActionMenu(99);
                break;
        }
    }

    public final void onDeleteConfirmed(AlertDialog2 a){
        a.close();
        if (selectedIndex >= 0 && selectedIndex < tipos.size()) {
            IconEntry entry = tipos.get(selectedIndex);

            // The entry is captured before removal so the background eviction still has it after
            // tipos drops it.
            Aplicacion.instance.mainExecutor.submit(() -> evictIconAsync(entry));
            modified = true;
            tipos.remove(selectedIndex);
            refreshList();
        }

    }

    /**
     * Builds and shows the type editor. When edit is true, index is the id of the entry to
     * replace; otherwise it is the id for the new entry. A null icon shows the default type's
     * bitmap.
     */
    public final void showTipoEditor(boolean edit, int index,String title,String msg,String icon, float x,float y){
        anchorX = x;
        anchorY = y;
        imageUrl = icon;
        ImageView[][] Ims={{null,null,null},{null,null,null},{null,null,null}};
        View wpt_tipo_creator= View.inflate(this, R.layout.wpt_tipos_creator,null);
        EditText Tv_tipo = wpt_tipo_creator.findViewById(R.id.Tv_tipo);
        EditText et_xpercent = wpt_tipo_creator.findViewById(R.id.et_xPercent);
        EditText et_ypercent = wpt_tipo_creator.findViewById(R.id.et_yPercent);
        EditText Tv_msg = wpt_tipo_creator.findViewById(R.id.Tv_msg);
        ImageView IV_1 = wpt_tipo_creator.findViewById(R.id.IV_1);
        Ims[0][0] = wpt_tipo_creator.findViewById(R.id.tl);
        Ims[0][1] = wpt_tipo_creator.findViewById(R.id.tc);
        Ims[0][2] = wpt_tipo_creator.findViewById(R.id.tr);
        Ims[1][0] = wpt_tipo_creator.findViewById(R.id.cl);
        Ims[1][1] = wpt_tipo_creator.findViewById(R.id.cc);
        Ims[1][2] = wpt_tipo_creator.findViewById(R.id.cr);
        Ims[2][0] = wpt_tipo_creator.findViewById(R.id.bl);
        Ims[2][1] = wpt_tipo_creator.findViewById(R.id.bc);
        Ims[2][2] = wpt_tipo_creator.findViewById(R.id.br);

        et_xpercent.setText(String.valueOf(x));
        et_ypercent.setText(String.valueOf(y));
        if (title != null)
            Tv_tipo.setText(title);
        if (msg != null)
            Tv_msg.setText(msg);
        final View.OnClickListener onGridCell = (v)->onGridCellClick(et_xpercent, et_ypercent,Ims,v);
        for (int fila=0;fila<3;fila++){
            for (int col=0;col<3;col++){
                ImageView im = Ims[fila][col];
                // Each cell's tag is its anchor: column 0, 1, 2 gives x 0, 0.5, 1 and row 0, 1, 2
                // gives y 1, 0.5, 0, so the top-left cell is "0.0,1.0".
                im.setTag(String.format(Locale.US, "%.1f,%.1f", col*0.5,1-fila*0.5));
                im.setOnClickListener(onGridCell);
            }
        }

        if ((anchorX==0||anchorX==1||anchorX==0.5f)&&(anchorY==0||anchorY==1||anchorY==0.5f)){
            tintGrid((int)(anchorX*2),(int)(2-anchorY*2),Ims);
        }else{
            tintGrid(-1,-1,Ims);
        }
        // Leaving either text field re-checks both values and moves the grid highlight to match.
        View.OnFocusChangeListener onEdittextFocusChange = (v, hasFocus) -> onPercentFocusChanged(et_xpercent,et_ypercent,Ims,v,hasFocus);
        et_xpercent.setOnFocusChangeListener(onEdittextFocusChange);
        et_ypercent.setOnFocusChangeListener(onEdittextFocusChange);

        if (icon!=null){
            if (IV_1!=null&&imageUrl!=null) {
                Bitmap bck = null ;
                try {
                    boolean isSVG = imageUrl.toLowerCase().endsWith(".svg");
                    if (imageUrl.startsWith("content://")){
                        try (InputStream is = getContentResolver().openInputStream(Uri.parse(imageUrl))) {
                            bck = aplicacion.getMapManager().decodeBitmap(is, isSVG);
                        }
                    }else {
                        try (InputStream is = new FileInputStream(imageUrl)) {
                            bck = aplicacion.getMapManager().decodeBitmap(is, isSVG);
                        }
                    }
                } catch (Exception ignored) {
                }
                Bitmap bitmap = BitmapUtils.scaleToFit(bck,MapOverlayItem.lineWidth, MapOverlayItem.largeSize);
                if (bitmap!=null) IV_1.setImageBitmap(bitmap);
            }
        }else {
            IV_1.setImageBitmap(MapOverlayItem.getTypeTable().getType(1).getBitmap());
        }

        CustomDialog d = new CustomDialog.Builder(this)
                .setView(wpt_tipo_creator)
                .setTitle(R.string.wpt_tipos_mng)
                .setPositiveButton(R.string.aceptar, (mdlg, wb)->onConfirmTipo(Tv_tipo, et_xpercent,edit,index,Tv_msg,et_ypercent,mdlg, wb))
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(true)
                .create();

        d.showDialog();
        // The image listener is attached after the dialog is built because onPickImage needs that
        // dialog to dismiss it.
        if (IV_1!=null) IV_1.setOnClickListener(v -> onPickImage(d, Tv_tipo, Tv_msg,edit,index,et_xpercent,et_ypercent,v));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.wpt_tipos_l, menu);

        return super.onCreateOptionsMenu(menu);

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The back key is consumed and does nothing, so leaving goes through the home button,
            // which is the path that saves.
            case KeyEvent.KEYCODE_BACK:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        int itemId = mi.getItemId();
        if (itemId == android.R.id.home) {
            saveAndExit();
        } else if (itemId == R.id.menu_new_tipo) {
            // A new type starts with no name, message or icon and a centred anchor.
            showTipoEditor(false, nextId, null,null,null,0.5f,0.5f);
        } else if (itemId == R.id.menu_help) {
            showHelp();
        }
        return true;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the picker round trip working if the activity is recreated while the picker is
        // open; loadItems reads these back.
        outState.putString("tipo", pendingTipo);
        outState.putString("msg", pendingMsg);
        outState.putString("imagenUrl", imageUrl);
        outState.putBoolean("edit", pendingEdit);
        outState.putInt("id", pendingId);


    }


    @Override
    public void removeItemAt(int position) {
        if  (position >= 0 && position < tipos.size()) {
            IconEntry entry = tipos.get(position);
            // Eviction runs on the executor while the entry is dropped from the list at once.
            Aplicacion.instance.mainExecutor.submit(() -> evictIcon(entry));
            modified = true;
            tipos.remove(position);
        }

    }

    @Override
    public void bindItem(int position, View itemView, ItemViewHolder holder) {
        IconEntry item = tipos.get(position);
        TextView Tv_tipo = itemView.findViewById(R.id.Tv_tipo);
        TextView Tv_msg = itemView.findViewById(R.id.Tv_msg);
        ImageView IV_1 = itemView.findViewById(R.id.IV_1);
        String tipo = item.name;
        // Types that carry a form get the form label appended to their name.
        Tv_tipo.setText(String.format("%s%s", tipo, item.getForm() == null ? "" : getString(R.string.form)));
        String desc = item.description;
        if (desc != null)
            Tv_msg.setText(desc);
        Bitmap bck = item.getBitmap();
        IV_1.setImageBitmap(bck);
        // The position tag is what onItemTagClick reads into selectedIndex.
        itemView.setTag(position);
        itemView.setOnClickListener(itemClickListener);
    }
    @Override
    public void loadItems(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            pendingTipo = savedInstanceState.getString("tipo");
            pendingMsg = savedInstanceState.getString("msg");
            imageUrl = savedInstanceState.getString("imagenUrl");
            pendingEdit = savedInstanceState.getBoolean("edit");
            pendingId = savedInstanceState.getInt("id");
        }
        for (IconEntry entry : MapOverlayItem.getTypeTable().getTypes()) {
            // Only kind 2 types are user-managed and shown here; nextId ends one past the largest
            // such id, or stays at 50000 when all are lower.
            if (entry.kind ==2){
                tipos.add(entry);
                int cod = entry.id;
                if (cod >= nextId)
                    nextId = cod + 1;
            }

        }
    }

    @Override
    public String getTitleText() {
        return getString(R.string.wpt_tipos_mng);
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.wpt_tipos_list;
    }

    @Override
    public int countItems() {
        return tipos.size();
    }
}
