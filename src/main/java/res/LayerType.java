/*
 * Gives each built-in layer two string ids, one to label it and one for its annotation; a layer*
 * constant and the config* constant with the same suffix belong to the same layer.
 */
package res;

import com.miberen.mapapp.R;

/** The built-in Danish layers' label (layer*) and annotation (config*) strings, under the names the layers give them. */
public final class LayerType {
    /**
     * Adding a layer means a pair of constants here and two R.string entries; a renamed or missing
     * entry stops this class compiling.
     */
    public static final int layerDkKort25 = R.string.layername_dtk_kort25;
    public static final int layerDkOrtho = R.string.layername_ortho_img;
    public static final int layerDkSkaerm = R.string.layername_dtk_skaermkort;
    public static final int layerHist1953 = R.string.layername_topo4cm_1953_1976;
    public static final int layerHist1980 = R.string.layername_topo4cm_1980_2001;
    public static final int layerPreussen = R.string.layername_topo25_preussen_maalebordsblade;
    public static final int configDkKort25 = R.string.anno_dtk_kort25;
    public static final int configDkOrtho = R.string.anno_ortofotos;
    public static final int configDkSkaerm = R.string.anno_skaerm;
    public static final int configHist1953 = R.string.anno_historic_1953;
    public static final int configHist1980 = R.string.anno_historic_1980;
    public static final int configPreussen = R.string.anno_historic_preussen;
}
