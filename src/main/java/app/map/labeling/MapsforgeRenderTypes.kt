package app.map.labeling

/** The names the tile render code gives the Mapsforge renderer and its job. */
typealias LabelingRenderer = org.mapsforge.map.layer.renderer.DatabaseRenderer

typealias StorageWarningDialogFragment = org.mapsforge.map.layer.renderer.RendererJob
