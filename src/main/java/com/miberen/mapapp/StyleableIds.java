package com.miberen.mapapp;

public abstract class StyleableIds {
    public static int mapTileAttrIndex1 = 1;
    public static int mapTileAttrIndex2 = 2;
    public static int mapTileAttrIndex3 = 3;
    public static int mapGpsAttrIndex = 0;
    public static int mapViewAttrIndex = 0;
    public static int mapViewAttrIndex1 = 1;
    public static int mapCompassAttrIndex = 0;
    public static int mapViewAttrIndex2 = 2;
    public static int mapZoomAttrIndex = 0;
    public static int mapOverlayAttrIndex1 = 1;
    public static int mapOverlayAttrIndex2 = 2;
    public static int mapOverlayAttrIndex3 = 3;
    public static int mapOverlayAttrIndex4 = 4;
    public static int mapOverlayAttrIndex5 = 5;
    public static int mapOverlayAttrIndex6 = 6;
    public static int mapOverlayAttrIndex7 = 7;
    public static int mapLegendAttrIndex = 0;
    public static int mapScaleAttrIndex = 0;
    public static int mapMarkerAttrIndex1 = 1;
    public static int mapMarkerAttrIndex2 = 2;
    public static int mapMarkerAttrIndex3 = 3;
    public static int mapMarkerAttrIndex4 = 4;
    public static int mapRouteAttrIndex = 0;
    public static int[] mapViewAttrs = {2130968910, 2130969638};
    public static int[] mapTileAttrs = {2130968832, 2130968833, 2130969634, 2130969637};
    public static int[] mapOverlayAttrs = {2130968691, 2130968708, 2130969219, 2130969220, 2130969221, 2130969222, 2130969441, 2130969603};
    public static int[] mapLegendAttrs = {2130969536};
    public static int[] mapScaleAttrs = {2130968660, 2130968661, 2130968708, 2130969112, 2130969684};
    public static int[] mapMarkerAttrs = {2130968909, 2130968986, 2130968987, 2130969652};
    public static int[] mapRouteAttrs = {2130968961, 2130969191, 2130969451, 2130969466};
    public static int[] mapGpsAttrs = {2130969947};
    public static int[] mapCompassAttrs = {2130969801};
    public static int[] mapZoomAttrs = {2130968710, 2130968711};
}
