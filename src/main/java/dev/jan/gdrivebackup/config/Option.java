package dev.jan.gdrivebackup.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents one setting of {@link BackupConfig}. The {@code value} text is the
 * description of the setting.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Option {

	/**
	 * The description text; a setting without one shows an empty description.
	 */
	String value() default "";

	/** Allowed values; offered as suggestions and enforced when parsing. */
	String[] choices() default {};

	/** Pattern validated and completed for the setting. */
	Format format() default Format.ANY;

	/** Server-specific values such as paths. */
	boolean sensitive() default false;

	/** Credentials{@code : }like {@link #sensitive} but never displayed or suggested. */
	boolean secret() default false;

	/**
	 * ANY performs no check beyond choices and the empty-value rules.
	 */
	enum Format {ANY, TIME, ZONE, WEEKDAY, DISCORD_WEBHOOK}
}
