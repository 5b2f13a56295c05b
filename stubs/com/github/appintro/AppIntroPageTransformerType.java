// Stand-in for AppIntro (com.github.appintro, JitPack only): the page-change animation kinds.
// The stand-in pages without animation; the kind is only kept.
package com.github.appintro;

public abstract class AppIntroPageTransformerType {

    public static final class Depth extends AppIntroPageTransformerType {
        public static final Depth INSTANCE = new Depth();

        private Depth() {
        }
    }
}
