package app.navigation

/** The settings a [NavInstructionBuilder] builds turn instructions with; the engine uses the defaults. */
class NavInstructionConfig
