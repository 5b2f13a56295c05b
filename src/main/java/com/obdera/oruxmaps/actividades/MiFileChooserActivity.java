package com.obdera.oruxmaps.actividades;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;

/******************************************************************************
 * Extended base class for file chooser activities
 ******************************************************************************/
public class MiFileChooserActivity extends FileChooserActivity {

}
