package com.zalvovo.app.initialisation;

/**
 * Marker for a camera entry; DataAdapter shows it with the default view.
 */
public class Camera {
}
