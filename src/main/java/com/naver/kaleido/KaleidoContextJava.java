package com.naver.kaleido;

/**
 * The context for plain Java. The configuration named by kaleido_conf is read as a URL, else as a
 * resource of the main class.
 */
public final class KaleidoContextJava extends JavaContextImpl {
    public KaleidoContextJava(Class mainClass) {
        super(mainClass);
    }
}
