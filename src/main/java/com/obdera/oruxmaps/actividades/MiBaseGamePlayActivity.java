/*
 * Subclasses BaseGamePlayActivity without adding or overriding any members.
 */
package com.obdera.oruxmaps.actividades;

import com.obdera.billingmodule.BaseGamePlayActivity;

public class MiBaseGamePlayActivity extends BaseGamePlayActivity {

}
