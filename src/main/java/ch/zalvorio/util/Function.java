package ch.zalvorio.util;

/**
 * Maps a value of type F to a value of type T.
 */
public interface Function<F, T>
    {
    T apply (F from);
    }
