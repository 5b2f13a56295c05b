/*
 * Shows a waypoint filter dialog and applies the chosen filters in a background task, replacing
 * the contents of the caller's waypoint list in place. dialog builds the view, restores the last
 * track and type selections from preferences through loadFiltroSettings and marcarLista2, and
 * makes three options (inverse, checked only, reset) exclusive with each other and with the rest.
 * Confirming hands the checkboxes and fields to lanzadorHilo, which chains the filtrar methods on
 * mainExecutor, each narrowing the previous result. It then saves the track and type selections,
 * refills wpts on the UI thread and runs rununo. Track and type selections travel as
 * newline-joined strings.
 */
package unnamed;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public abstract class  WptFilterUtils {
    /**
     * Sets selected[i] for the first item equal to each newline-separated entry of filtro. Flags
     * are only set, never cleared, and entries with no match are ignored. allItems must hold at
     * least selected.length items. An empty filtro splits into one empty entry, which marks only
     * an empty item.
     */
    public static void marcarLista2(final boolean[] selected,final String[] allItems,final String filtro){
        String dat[]=filtro.split("\n");
        for(String dd:dat){
            for(int i=0;i<selected.length;i++){
                if(dd.equals(allItems[i])){
                    selected[i]=true;
                    break;
                }
            }
        }
    }
    /**
     * Runs the filters in a fixed order, each step taking the previous step's list. The progress
     * dialog shown first is dismissed only in the final UI-thread step. wpts is read as the
     * starting list and overwritten at the end, so it must not change while the task runs.
     */
    private static void lanzadorHilo(final MiSherlockFragmentActivity act,final List<WptItem> wpts,final CheckBox checkboxtrack,
                                     final List<WptItem> wptsuperset,final String trackname,final CheckBox checkboxive,
                                     final CheckBox ckarchivo,final Button spinnerArchivo,
                                     final List<Track> vtracks,final CheckBox ck_only_this_track,final CheckBox ckWptTipo,
                                     final Button spinnerTipos,final CheckBox checkboxfecha,final View innerview,
                                     final CheckBox ckdistance,final EditText desdedist,final EditText hastadist,
                                     final CheckBox ckfolder,final Runnable rununo){
        act.displayProgressDialog(act.getString(R.string.proceso_largo),null,false);
        Aplicacion.instance.mainExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // Works on a copy so the caller's list stays intact until the UI-thread step
                // replaces its contents.
                List<WptItem> lresult=new ArrayList<>(wpts);

                // WPT superset
                if(checkboxtrack.isChecked()){
                    // This step takes the superset minus the current list, then keeps only
                    // waypoints whose name equals trackname. remove(Object) drops one equal entry
                    // for each waypoint in lresult.
                    List<WptItem> wptsuperset2 = new ArrayList<>(wptsuperset);
                    for (WptItem w : lresult) wptsuperset2.remove(w);
                    lresult=filtrarWptPorTrack(new ArrayList<>(wptsuperset2),trackname);
                }

                // Seleccionados
                if(checkboxive.isChecked())lresult=filtrarSeleccionados(lresult);

                // archivos
                if(ckarchivo.isChecked()){
                    lresult=filtrarPorNombreTrack(lresult,spinnerArchivo.getText().toString(),vtracks);
                }

                // Only this track
                if(ck_only_this_track.isChecked()){
                    // Replaces whatever the earlier steps produced with the superset narrowed to
                    // trackname. With a null trackname, the whole superset is returned.
                    List<WptItem> wptsuperset2 = new ArrayList<>(wptsuperset);
                    lresult=filtrarWptPorTrack(wptsuperset2,trackname);
                }

                // Tipos
                if(ckWptTipo.isChecked()){
                    lresult=filtrarPorNombrePrescrito(lresult,spinnerTipos.getText().toString());
                }

                // Guardo el filtro
                if(ckarchivo.isChecked()||ckWptTipo.isChecked()){
                    SharedPreferences.Editor ed= PreferenceStore.getEditor(Aplicacion.instance.config.prefsName);
                    ed.putString("wpts_tipos",spinnerTipos.getText().toString());
                    ed.putString("wpts_tracks",spinnerArchivo.getText().toString());
                    ed.apply();
                }

                // Fechas
                if(checkboxfecha.isChecked()){
                    DatePicker datefrom=(DatePicker)innerview.findViewById(R.id.DatePickerDesde);
                    DatePicker dateto=(DatePicker)innerview.findViewById(R.id.DatePickerHasta);
                    Calendar cal1=Calendar.getInstance();
                    // clear() zeroes the time fields, so the lower bound is midnight at the start
                    // of the picked day in the default time zone.
                    cal1.clear();
                    cal1.set(datefrom.getYear(),datefrom.getMonth(),datefrom.getDayOfMonth());
                    long dh=cal1.getTimeInMillis();
                    cal1=Calendar.getInstance();
                    cal1.clear();
                    // Adding one to the day makes the upper bound midnight after the end day, so
                    // the whole end day counts. The lenient Calendar rolls January 32 over to
                    // February 1.
                    cal1.set(dateto.getYear(),dateto.getMonth(),dateto.getDayOfMonth()+1);
                    long dd = cal1.getTimeInMillis();
                    lresult = filtrarPorFecha(lresult,dh,dd);
                }

                // Distancia
                if(ckdistance.isChecked()){
                    // Typed values are divided by distanceFactor before they are compared with
                    // getDistance. An empty or non-numeric field throws; the exception is caught
                    // and the distance step is skipped, leaving lresult unchanged.
                    try {
                        double ddesde=Double.parseDouble(desdedist.getText().toString())/ Aplicacion.instance.config.distanceFactor;
                        double dhasta=Double.parseDouble(hastadist.getText().toString())/ Aplicacion.instance.config.distanceFactor;
                        lresult = filtrarPorDistancia(lresult,ddesde,dhasta);
                    }catch(Exception e){}
                }

                // Folders
                if(ckfolder.isChecked())lresult=filtrarSoloFolders(lresult);

                // lresult is reassigned above, so the lambda needs this final alias.
                final List<WptItem> lr5=lresult;
                act.runOnUiThread(() -> {
                                // A finishing activity drops the result, so wpts keeps its old
                                // contents and rununo is not run.
                                if(act.isFinishing()) return;
                                // Refills the caller's list in place, so every holder of that
                                // reference sees the filtered result.
                                wpts.clear();
                                wpts.addAll(lr5);
                                act.dismissProgressDialog();
                                rununo.run();
                });
            }
        });
    }
    public static List<WptItem> filtrarSeleccionados(List<WptItem> lwpt){
        List<WptItem> laux2=new ArrayList<>();
        for (WptItem w:lwpt){
            if(w.isSelected())laux2.add(w);
        }
        return laux2;
    }
    public static List<WptItem> filtrarPorFecha(List<WptItem> lwpt,long fdesde,long fhasta){
        List<WptItem> laux2=new ArrayList<>();
        for (WptItem w:lwpt){
            // Strict comparisons make an open interval, so a waypoint without a date, or dated
            // exactly at either bound, is left out.
            if(w.getWaypoint().date!=null &&w.getWaypoint().date.getTime()>fdesde &&w.getWaypoint().date.getTime()<fhasta)laux2.add(w);
        }
        return laux2;
    }
    public static List<WptItem> filtrarPorDistancia(List<WptItem> lwpt,double distd,double disth){
        List<WptItem> laux2=new ArrayList<>();
        for (WptItem w:lwpt){
            // Half-open range: a distance equal to distd is kept, and one equal to disth is not.
            if(w.getDistance()>=distd &&w.getDistance()<disth)laux2.add(w);
        }
        return laux2;
    }
    /**
     * Keeps waypoints whose name equals track_name. When track_name or lwpt is null, the input
     * list itself is returned, not a copy.
     */
    public static List<WptItem> filtrarWptPorTrack(List<WptItem> lwpt,String track_name){
        List<WptItem> laux2=lwpt;
        if(track_name!=null && lwpt!=null) {
            laux2 = new ArrayList<>();
            for (WptItem w : lwpt) {
                if (track_name.equals(w.getWaypoint().name)) laux2.add(w);
            }
        }
        return laux2;
    }

    /**
     * Calling equals on the literal means a waypoint with a null name is dropped instead of
     * throwing.
     */
    public static List<WptItem> filtrarSoloFolders(List<WptItem> lwpt){
        List<WptItem> laux2=new ArrayList<>();
        for (WptItem w:lwpt){
            if("---".equals(w.getWaypoint().name))laux2.add(w);
        }
        return laux2;
    }
    /**
     * The result is grouped by the newline-separated type names in their given order, so a
     * waypoint appears once per matching name, twice if a name repeats. A null or empty string
     * returns the input list itself.
     */
    public static List<WptItem> filtrarPorNombrePrescrito(List<WptItem> lwpt,String auxstring){
        List<WptItem> laux2=lwpt;
        if(auxstring!=null&&! auxstring.isEmpty()){
            String dat[]=auxstring.split("\n");
            laux2=new ArrayList<>();
            for(String dd:dat){
                for (WptItem w:lwpt){
                    if(w.getType().equals(dd))laux2.add(w);
                }
            }
        }
        return laux2;
    }
    /**
     * For each newline-separated name, the first track whose base name equals it contributes the
     * waypoints whose sourceId equals its trackId. Names with no matching track add nothing. A
     * null or empty string returns the input list itself.
     */
    public static List<WptItem> filtrarPorNombreTrack(List<WptItem> lwpt,String auxstring,List<Track> ltracks){
        List<WptItem> laux2=lwpt;
        if(auxstring!=null &&! auxstring.isEmpty()){
            laux2=new ArrayList<>();
            String dat[]=auxstring.split("\n");
            for (String aDat : dat) {
                for (Track t : ltracks) {
                    if (t.getBaseName().equals(aDat)) {
                        for (WptItem w : lwpt) {
                            if (w.getWaypoint().sourceId == t.trackId) laux2.add(w);
                        }
                        break;
                    }
                }
            }
        }
        return laux2;
    }
    /**
     * Inflates the filter view and wires it; track names come from trackNameCache and type names
     * from the map type table. showTrackTab and showTipoTab remove the track and type sections.
     * showFolderNot hides the folder box but keeps its space, since it uses INVISIBLE rather than
     * GONE.
     */
    public static void dialog(final MiSherlockFragmentActivity act, final TrackNameCache trackNameCache, final String trackname, final List<WptItem> wptsuperset,
                              final List<WptItem> wpts, final Runnable rununo, final List<Track> vtracks,
                              boolean showFolderNot, boolean showTrackTab, boolean showTipoTab){
        final View innerview= View.inflate(act, R.layout.select_wpt,null);
        // Both coordinates default to 0.0 when the intent lacks them, and an exact 0,0 position
        // hides the distance section below.
        final double lat=act.getIntent().getDoubleExtra("lat",0.0);
        final double lon=act.getIntent().getDoubleExtra("lon",0.0);
        innerview.findViewById(R.id.ll_tracks).setVisibility(showTrackTab?View.VISIBLE:View.GONE);
        innerview.findViewById(R.id.ll_type).setVisibility(showTipoTab?View.VISIBLE:View.GONE);
        final CheckBox ckarchivo=(CheckBox) innerview.findViewById(R.id.CheckBoxTrack);
        final CheckBox ckWptTipo=(CheckBox) innerview.findViewById(R.id.CheckBoxTipo);
        final CheckBox checkboxfecha=(CheckBox) innerview.findViewById(R.id.CheckBoxFecha);
        final CheckBox ckdistance=(CheckBox) innerview.findViewById(R.id.CheckBoxDistancia);
        final CheckBox checkboxive=(CheckBox) innerview.findViewById(R.id.CheckBoxInv);
        final CheckBox ckchecked=(CheckBox) innerview.findViewById(R.id.CheckBoxChecked);
        final CheckBox ckreset=(CheckBox) innerview.findViewById(R.id.CheckResetFilter);
        final CheckBox ckfolder=(CheckBox) innerview.findViewById(R.id.Cb_not_folder);
        ckfolder.setVisibility(showFolderNot?View.VISIBLE:View.INVISIBLE);
        final Button spinnerArchivo=(Button) innerview.findViewById(R.id.SpinnerTrack);
        final Button spinnerTipos=(Button) innerview.findViewById(R.id.SpinnerTipo);
        // Desde dist
        final EditText edesdedist=(EditText) innerview.findViewById(R.id.EditTextDesdeDist);
        // hasfocus is ignored, so both entering and leaving a distance field that holds text check
        // the distance box.
        edesdedist.setOnFocusChangeListener((v,hasfocus)->{
                                    if(edesdedist.getText().length()>0)ckdistance.setChecked(true);
        });

        final EditText ehastadist=(EditText) innerview.findViewById(R.id.EditTextHastaDist);
        ehastadist.setOnFocusChangeListener((v,hasfocus)->{
                                if(ehastadist.getText().length()>0)ckdistance.setChecked(true);
        });
        if(lat==0.0&&lon==0.0){
            innerview.findViewById(R.id.ll_dist).setVisibility(View.GONE);
        }

        // Unidades distancia
        edesdedist.setHint(edesdedist.getHint()+" ("+Aplicacion.instance.config.distanceUnit+")");
        ehastadist.setHint(ehastadist.getHint()+" ("+Aplicacion.instance.config.distanceUnit+")");

        // Tipo de waypoint
        String conf[]=loadFiltroSettings();
        // conf[1] holds the saved track names and conf[0] the saved types.
        spinnerArchivo.setText(conf[1]);
        spinnerTipos.setText(conf[0]);

        // Cargo los tracks en el spinner de archivos
        int tam=trackNameCache.size();
        final boolean[] tsel=new boolean[tam];
        final String[] nombres=new String[tam];
        for (int i=0;i<tam;i++){
            nombres[i]=(String) trackNameCache.getItem(i);
        }
        // Names are sorted before the flags are marked, so tsel lines up index by index with the
        // list the chooser shows.
        Arrays.sort(nombres);
        marcarLista2(tsel,nombres,conf[1]);
        spinnerArchivo.setOnClickListener((v)-> MultiChoiceDialog.show(act, null,
                                    nombres,tsel, true, true, (items, checked) -> {
                                        // Joins the flagged names with newlines, the format
                                        // marcarLista2 and filtrarPorNombreTrack split on.
                                        // Checking ckarchivo then clears the exclusive options
                                        // through ccl.
                                        String auxstring = IntStream.range(0, tsel.length).filter(i -> tsel[i]).mapToObj(i -> nombres[i]).collect(Collectors.joining("\n"));
                                        spinnerArchivo.setText(auxstring);
                                        ckarchivo.setChecked(true);
                                    }
        ));

        // Cargo el spinner con los tipos de waypoint. Debe estar ordenado!
        final String[] arraytipos=MapOverlayItem.getTypeTable().getTypeNames();
        final boolean[] saux=new boolean[arraytipos.length];
        Arrays.sort(arraytipos);
        marcarLista2(saux,arraytipos,conf[0]);
        spinnerTipos.setOnClickListener((v) -> MultiChoiceDialog.show(act, null,
                arraytipos,saux, true, true, (items, checked) -> {
                    // Uses the same newline-joined format for types, read from the checked flags
                    // the chooser passes back.
                    String auxstring = IntStream.range(0, checked.length).filter(i -> checked[i]).mapToObj(i -> arraytipos[i]).collect(Collectors.joining("\n"));
                    spinnerTipos.setText(auxstring);
                    ckWptTipo.setChecked(true);
                }
        ));

        // Inverse, checked and reset exclude each other and every other filter
        CompoundButton.OnCheckedChangeListener ccl = (ccb, checked) -> {
                    // Only checking reacts. Unchecking does nothing, so the setChecked(false)
                    // calls below re-enter this listener without cascading. Checking a plain
                    // filter box falls through to clearing the three exclusive boxes.
                    if(checked){
                        if(ccb==checkboxive||ccb==ckchecked||ccb==ckreset){
                            ckarchivo.setChecked(false);
                            ckWptTipo.setChecked(false);
                            checkboxfecha.setChecked(false);
                            ckdistance.setChecked(false);
                            ckfolder.setChecked(false);
                            if(ccb!=checkboxive)checkboxive.setChecked(false);
                            if(ccb!=ckchecked)ckchecked.setChecked(false);
                            if(ccb!=ckreset)ckreset.setChecked(false);
                            return;
                        }
                        checkboxive.setChecked(false);
                        ckchecked.setChecked(false);
                        ckreset.setChecked(false);
                    }
        };
        ckarchivo.setOnCheckedChangeListener(ccl);
        ckWptTipo.setOnCheckedChangeListener(ccl);
        checkboxfecha.setOnCheckedChangeListener(ccl);
        ckdistance.setOnCheckedChangeListener(ccl);
        checkboxive.setOnCheckedChangeListener(ccl);
        ckchecked.setOnCheckedChangeListener(ccl);
        ckreset.setOnCheckedChangeListener(ccl);
        ckfolder.setOnCheckedChangeListener(ccl);
        ViewGroup basedialog=(ViewGroup) View.inflate(act,R.layout.dialog_container4,null);
        basedialog.setBackgroundResource(Aplicacion.instance.config.lightTheme?R.drawable.shape_dialoglight:R.drawable.shape_dialogdark);
        ViewGroup container=(ViewGroup) basedialog.findViewById(R.id.container);
        container.addView(innerview);
        Button cancelButton=(Button) basedialog.findViewById(R.id.cancel_button);
        cancelButton.setVisibility(View.VISIBLE);
        int tema=Aplicacion.instance.config.lightTheme?R.style.alert_dialog_light:R.style.alert_dialog_dark;
        final AlertDialog adialog = new AlertDialog.Builder(act,tema).setView(basedialog).create();
        // cancel
        cancelButton.setOnClickListener((v) -> adialog.dismiss());
        //confirm
        final View temp=innerview;
        basedialog.findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v1) {
                // The argument order maps CheckBoxInv to lanzadorHilo's complement step,
                // CheckBoxChecked to its selected-only step and CheckResetFilter to its
                // superset-by-track step.
                lanzadorHilo(act,wpts,checkboxive,wptsuperset,
                        trackname, ckchecked,ckarchivo,spinnerArchivo,vtracks,ckreset,ckWptTipo,spinnerTipos,checkboxfecha,
                        temp,ckdistance,edesdedist,ehastadist,
                        ckfolder, rununo);
                // The dialog closes right away, and filtering continues behind the progress
                // dialog.
                adialog.dismiss();
            }
        });

        // Back can still cancel the dialog, but a tap outside it cannot.
        adialog.setCanceledOnTouchOutside(false);
        adialog.setCancelable(true);
        adialog.show();
    }
    /**
     * Returns the saved type selection at index 0 and the track selection at index 1; each is an
     * empty string if never saved.
     */
    public static String[] loadFiltroSettings(){
        String ret[]=new String[2];
        SharedPreferences sp = PreferenceStore.getPreferences(Aplicacion.instance.config.prefsName);
        String tiposfiltrados=sp.getString("wpts_tipos", "");
        String trackfiltrados=sp.getString("wpts_tracks", "");
        ret[0]=tiposfiltrados;
        ret[1]=trackfiltrados;
        return ret;
    }
    /**
     * Minimal view of a waypoint that the filters read: its map item, distance, type name and
     * selection state.
     */
    public static interface WptItem{
        public MapOverlayItem getWaypoint();
        public double getDistance();
        public String getType();
        public boolean isSelected();
    }
}
