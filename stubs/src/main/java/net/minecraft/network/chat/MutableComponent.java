// Stand-in for Minecraft, which no registry here serves: only what GDrive Backup and the stand-in server call.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

public final class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text) {
        this.text = text;
    }

    /**
     * A format such as BOLD becomes the color here, whereas the game's withStyle applies it as
     * that format.
     */
    public MutableComponent withStyle(ChatFormatting color) {
        style = style.withColor(color);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String sibling) {
        return append(Component.literal(sibling));
    }

    @Override
    public String getString() {
        StringBuilder all = new StringBuilder(text);
        siblings.forEach(s -> all.append(s.getString()));
        return all.toString();
    }

    /** Siblings take the parent's click action unless they have their own, as in the game. */
    @Override
    public String toConsoleString() {
        StringBuilder all = new StringBuilder();
        ClickEvent[] open = {null};
        render(null, all, open);
        describe(all, open[0]);
        return all.toString();
    }

    private void render(ClickEvent inherited, StringBuilder all, ClickEvent[] open) {
        ClickEvent click = style.clickEvent() != null ? style.clickEvent() : inherited;
        if (click != open[0]) {
            describe(all, open[0]);
            open[0] = click;
        }
        all.append(text);
        siblings.forEach(s -> ((MutableComponent) s).render(click, all, open));
    }

    /** Ends a clickable run of text with what clicking does, before its trailing spaces. */
    private static void describe(StringBuilder all, ClickEvent click) {
        if (click == null) {
            return;
        }
        int end = all.length();
        while (end > 0 && all.charAt(end - 1) == ' ') {
            end--;
        }
        all.insert(end, " (" + switch (click) {
            case ClickEvent.RunCommand run -> "runs " + run.command();
            case ClickEvent.SuggestCommand suggest -> "suggests " + suggest.command();
            case ClickEvent.OpenUrl url -> "opens " + url.uri();
            case ClickEvent.CopyToClipboard copy -> "copies " + copy.value();
        } + ")");
    }
}
