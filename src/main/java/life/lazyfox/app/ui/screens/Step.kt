package life.lazyfox.app.ui.screens

/**
 * Declaration order fixes each entry's ordinal; reordering changes them.
 */
private enum class Step { Provider, Terminal, Model, Folder, Final }
