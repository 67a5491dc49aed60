/*
 * Stand-in for ADF Share's code-sharing audit annotation: it marks code that was reviewed as
 * safe to share between applications.
 */
package oracle.adf.share.codesharing.audit.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface CodeSharingSafe
{
  String value();
}
