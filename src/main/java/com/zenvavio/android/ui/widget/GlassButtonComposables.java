package com.zenvavio.android.ui.widget;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class GlassButtonComposables {
    public static final GlassButtonComposables INSTANCE = new GlassButtonComposables();
    /**
     * The key passed here must match the one given to traceEventStart below, so traces line up
     * with this lambda.
     */
    public static Function2 lambda1 = ComposableLambdaKt.composableLambdaInstance(-1042155298, false, ButtonContent.INSTANCE);

    public final Function2 getLambda_1() {
        return lambda1;
    }

    // Composable content showing a single glass button
    static final class ButtonContent extends Lambda implements Function2 {
        public static final ButtonContent INSTANCE = new ButtonContent();

        ButtonContent() {
            super(2);
        }

        @Override
        public Object invoke(Object obj, Object obj2) {
            invoke((Composer) obj, ((Number) obj2).intValue());
            return Unit.INSTANCE;
        }

        public final void invoke(Composer composer, int changed) {
            // Bits 0b1011 of changed equal 2 only when no parameter changed; only then may the
            // composer skip this content.
            if ((changed & 11) != 2 || !composer.getSkipping()) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(-1042155298, changed, -1, "com.zenvavio.android.ui.widget.ComposableSingletons$GlassButtonKt.lambda-1.<anonymous> (GlassButton.kt:172)");
                }
                // The flag 24582 and mask 14 are the Compose changed and default bitmasks for this
                // call; keep them in step with GlassButton's parameter list.
                GlassButtonKt.GlassButton(2131689625, null, false, false, NoOpClickHandler.INSTANCE, composer, 24582, 14);
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                }
            } else {
                // Skipping keeps the earlier output for this group instead of recomposing it.
                composer.skipToGroupEnd();
            }
        }
    }

    // Click callback that ignores the selected action
    static final class NoOpClickHandler extends Lambda implements Function1 {
        public static final NoOpClickHandler INSTANCE = new NoOpClickHandler();

        NoOpClickHandler() {
            super(1);
        }

        public final void onAction(AuthScreen it) {
            // Only the non-null check runs; the selected screen is otherwise ignored.
            Intrinsics.checkNotNullParameter(it, "it");
        }

        @Override
        public Object invoke(Object obj) {
            onAction((AuthScreen) obj);
            return Unit.INSTANCE;
        }
    }
}
