package com.google.evvario.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation must be used to specify which fields of a class must be
 * exposed for serialization or deserialization. An optional parameter
 * <em>serialize</em> with a default of <code>true</code> is used to specify that
 * we want the field to be included when serializing an object. Similarly, if
 * one specifies <em>deserialize</em> to <code>false</code>, then the field will
 * be skipped when deserializing.
 * <p>
 *
 * This annotation has no effect unless you build {@link Gson} with a
 * {@link com.google.gson.GsonBuilder} and invoke
 * {@link com.google.gson.GsonBuilder#excludeFieldsWithoutExposeAnnotation()}
 * method.
 *
 * <p>Here is an example of how this can be used: <pre>
 * public class User {
 *   @Expose private String name;
 *   @Expose(deserialize=false) private String nickName;
 *   @Expose(serialize=false) private String password;
 *   private String emailAddress;
 * }
 * </pre>
 * In the example above, the <code>name</code>, <code>nickName</code>
 * will be exposed for both serialization and deserialization, but emailAddress
 * and password fields will be ignored.  The <code>nickName</code> will be
 * included during serialization, but will be ignored during de-serialization.
 * The <code>password</code> field will be included during de-serialization, but
 * will be ignored during serialization.  If a field is annotated with
 * {@link com.google.gson.annotations.Expose @Expose} annotation, then all the
 * fields that have this annotation must be annotated with this annotation.
 *
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Expose {
  /**
   * If the field marked with this annotation should be serialized, then pass in
   * {@code true}; otherwise, pass in {@code false}. Defaults to {@code true}
   */
  boolean serialize() default true;

  /**
   * If the field marked with this annotation should be deserialized, then pass
   * in {@code true}; otherwise, pass in {@code false}. Defaults to
   * {@code true}
   */
  boolean deserialize() default true;
}
