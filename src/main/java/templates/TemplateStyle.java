package templates;

/** The styling that TemplateView.setStyles takes. */
public final class TemplateStyle {
}
