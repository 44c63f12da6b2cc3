package app.book;

import app.content.ModuleStorage;

/**
 * What a reader screen hands to the views inside it: the storage of the open publication.
 * {@link app.reader.util.ReaderUtils#getAppGraph} finds it by unwrapping a view's context.
 */
public interface AppGraph {
    ModuleStorage getStorage();
}
