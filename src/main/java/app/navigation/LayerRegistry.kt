package app.navigation

/** The formatter a [NavInstructionBuilder] holds for the instruction texts it is to build. */
class LayerRegistry
