package app.tiles

/** The names the tile render code gives the Mapsforge library classes it uses. */
typealias MapSource = org.mapsforge.map.datastore.MapDataStore

typealias MapFileSource = org.mapsforge.map.reader.MapFile

typealias TileBounds = org.mapsforge.core.model.Tile

typealias RenderThemeSource = org.mapsforge.map.rendertheme.XmlRenderTheme

typealias FileTileSource = org.mapsforge.map.rendertheme.ExternalRenderTheme

typealias MtRunnable = org.mapsforge.map.rendertheme.rule.RenderThemeFuture

typealias TileCache = org.mapsforge.map.model.DisplayModel

typealias KeyCache = org.mapsforge.map.layer.cache.TileCache

typealias TileKey = org.mapsforge.map.layer.queue.Job

typealias InMemoryTileCache = org.mapsforge.map.layer.labels.TileBasedLabelStore
