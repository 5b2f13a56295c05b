/*
 * Builds a form field controller from an Item, choosing the controller by the item's type. The
 * initial value comes from the map of saved strings keyed by item name, or else from the item's
 * default. A CONTAINER item becomes a section and is filled by calling translate on each child
 * with the same map. After the switch, a required item marks any Requirable controller as
 * required.
 */
package com.obdera.oruxmaps.modelo.form;

import android.app.Activity;
import android.text.InputType;

import com.github.dkharrat.nexusdialog.controllers.MultiSelectionController;
import com.github.dkharrat.nexusdialog.controllers.SelectionController;
import com.obdera.oruxmaps.Aplicacion;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import unnamed.CheckBoxFormController;
import unnamed.DatePreference;
import unnamed.FormField;
import unnamed.MediaItem;
import unnamed.Requirable;
import unnamed.TextFormField;
import unnamed.TimeFormController;

public class ItemToForm {
    public static<T> FormField translate(Activity activity, Item<T> item, HashMap<String,String> hashMap){
        FormField field=null;
        // A saved string wins over the default, and the default is turned into text with
        // toString(). If neither exists, strDef stays null.
        String strDef =hashMap.get(item.name);
        if (strDef==null) strDef=(item.defaultValue==null)?null:item.defaultValue.toString();
        switch (item.type){
            case CONTAINER:
                Item.Section s= (Item.Section) item;
                List<Item> items = s.list;
                field = new MyFormSectionController(activity, item.name,item.name);
                // Child fields are built depth-first, so nested containers become nested sections
                // in list order.
                for (Item<T> ii:items){
                    FormField f = translate(activity, ii,hashMap);
                    ((MyFormSectionController)field).addElement(f);
                }
                break;
            case CAMERA:
                field = new PictureSelectorFormController(activity, item.name, item.name, false,strDef);
                break;
            case AUDIO:
                field = new MediaSelectorFormController(activity,item.name,item.name,false, MediaItem.MediaType.AUDIO, strDef);
                break;
            case VIDEO:
                field = new MediaSelectorFormController(activity,item.name, item.name,false, MediaItem.MediaType.VIDEO, strDef);
                break;
            case PHOTO:
                field = new MediaSelectorFormController(activity,item.name, item.name,false, MediaItem.MediaType.IMAGEN, strDef);
                break;
            case INTEGER:
                field = new TextFormField(activity,item.name, item.name, null, false, InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED, strDef);
                break;
            case DOUBLE:
                field = new TextFormField(activity,item.name, item.name, null, false, InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL, strDef);
                if (item.required) ((Requirable) field).setIsRequired(true);
                break;

            case DATE:
                // Saved dates must match this pattern in the app's current locale. For DATE,
                // defaultValue is read as a Boolean flag meaning "start at today", not as a date.
                SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy",Aplicacion.currentLocale);
                Date dateDef=null;
                // A saved string that fails to parse falls back to today only when the flag is
                // true; otherwise the field starts with no date.
                if (hashMap.get(item.name)!=null){
                    try{dateDef= format.parse(hashMap.get(item.name));}
                    catch (ParseException e) { if (item.defaultValue!=null && (Boolean)item.defaultValue) dateDef= new Date(); }
                }else
                if (item.defaultValue!=null && (Boolean)item.defaultValue) dateDef= new Date();
                field = new DatePreference(activity,item.name, item.name, false, format, dateDef);
                break;
            case TIME:
                Calendar now = Calendar.getInstance();
                String timeDef = hashMap.get(item.name);
                // With nothing saved, the field starts at the current time, and defaultValue is
                // ignored. For example, 9:05 gives "09:05"; Locale.US keeps the digits ASCII.
                if (timeDef == null) timeDef = String.format(Locale.US, "%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
                field = new TimeFormController(activity, item.name, item.name, false, timeDef);
                break;
            case TEXT:
            case LONGTEXT:
                TextFormField f = new TextFormField(activity,item.name, item.name, null, false, InputType.TYPE_CLASS_TEXT, strDef);
                // TEXT and LONGTEXT share this controller and differ only in multiline input.
                f.setMultiline(item.type== Item.TIPO.LONGTEXT);
                field = f;
                break;
            case SELECTOR:
                Item.ListItem si = (Item.ListItem) item;
                // The saved or default string is passed as the preselected option.
                List<String> aList = Arrays.asList(si.options);
                field = new SelectionController(activity, item.name, item.name, false, null, aList,strDef);
                break;
            case MULTISELECTOR:
                Item.MultiListItem msi = (Item.MultiListItem) item;
                List<String> aListS = Arrays.asList(msi.options);
                // There is one flag per option, and all start unselected.
                List<Boolean> selectedp = new ArrayList<>();
                for (String string:aListS) selectedp.add(false);
                if (hashMap.get(item.name)!=null){
                    // The saved value is option names joined by ", ". With options [a, b, c], the
                    // string "a, c" gives [true, false, true]. Names matching no option are
                    // ignored, and break marks only the first of any duplicate options.
                    String[] selected = hashMap.get(item.name).split(", ");
                    for (String sst:selected){
                        String st0=sst.trim();
                        for (int i=0;i<aListS.size();i++){
                            if (st0.equals(aListS.get(i))){
                                selectedp.set(i,true);
                                break;
                            }
                        }
                    }
                }
                field = new MultiSelectionController(activity, item.name, item.name, false, null, aListS, selectedp);
                break;
            case CHECKBOX:
                Boolean b=false;
                // A saved string overrides the default. parseBoolean yields true only for "true"
                // in any case, so "yes" gives false.
                if (hashMap.get(item.name)!=null)
                    try{ b=Boolean.parseBoolean(hashMap.get(item.name));}
                    catch (Exception e){ if (item.defaultValue!=null && (Boolean)item.defaultValue) b=true; }
                else if (item.defaultValue!=null && (Boolean)item.defaultValue) b=true;
                field = new CheckBoxFormController(activity, item.name, item.name, b);
                break;
        }
        // If no case matches the type, field stays null and null is returned.
        if (field instanceof Requirable && item.required) ((Requirable) field).setIsRequired(true);
        return field;
    }


}
