package com.zalvovo.app.initialisation;

/**
 * Marker for a sync entry; DataAdapter shows it with the default view. Not the Sync frame
 * (persistance.model.elements.Sync).
 */
public class Sync {
}
