// Stand-in for the Google Play services maps Marker: a marker kept by the map with its position, icon, anchor, rotation, title and visibility.
package com.google.android.gms.maps.model;

/**
 * Made by {@code GoogleMap.addMarker}; {@link #remove()} takes it off its map.
 */
public final class Marker {

    private static int nextId;

    private final String id;
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;
    private float anchorU;
    private float anchorV;
    private float rotation;
    private boolean flat;
    private boolean visible;
    private boolean removed;

    /** Stand-in constructor, used by the map stand-in's addMarker. */
    public Marker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        synchronized (Marker.class) {
            id = "m" + nextId++;
        }
        position = options.getPosition();
        title = options.getTitle();
        icon = options.getIcon();
        anchorU = options.getAnchorU();
        anchorV = options.getAnchorV();
        rotation = options.getRotation();
        flat = options.isFlat();
        visible = options.isVisible();
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** A null icon stands for the default marker. */
    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setAnchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public boolean isFlat() {
        return flat;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Takes the marker off its map; later calls do nothing. */
    public void remove() {
        removed = true;
    }

    /** Stand-in accessor: the icon, or null for the default marker. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** Stand-in accessor: horizontal anchor as a fraction of the icon width. */
    public float getAnchorU() {
        return anchorU;
    }

    /** Stand-in accessor: vertical anchor as a fraction of the icon height. */
    public float getAnchorV() {
        return anchorV;
    }

    /** Stand-in accessor: whether {@link #remove()} was called. */
    public boolean isRemoved() {
        return removed;
    }

    @Override
    public String toString() {
        return "Marker{" + id + " at " + position + (title != null ? ", title=" + title : "") + "}";
    }
}
