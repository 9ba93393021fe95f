package lib.printing.sdk.base.core.job.render.layout;

/**
 * Marks a page (key 99 of its page set) that carries an annotation, so it is not printed as a
 * plain page.
 */
public interface PageAnnotation {
}
