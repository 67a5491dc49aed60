/*
 * Pairs each message key with an English MessageFormat pattern, and getMessage turns a key and its
 * arguments into the final text by prefixing "ADFC-" and the constant's name and then filling the
 * placeholders. Because the name is part of the text, renaming a constant changes every message it
 * produces.
 */
package oracle.adf.controller.resource;

import java.text.MessageFormat;

/**
 * Keys of the controller's exception messages. Each key carries the text of its message;
 * {0}, {1}, ... are replaced by the arguments given to the exception.
 */
public enum ExceptionKey
{
  CANNOT_FIND_DEFAULT_ACTIVITY("Task flow {0} has no default activity."),
  CANNOT_INSTANTIATE_CLASS("Cannot convert or instantiate a value of class {0}."),
  CANNOT_RUN_TEMPLATE("Task flow template {0} cannot be run."),
  CLIENT_ID_ALREADY_IN_USE("A view port with client id {0} already exists."),
  /**
   * MessageFormat reads a single quote as the start of quoted text, so '' is needed for a literal
   * apostrophe; with arguments "a b" and "/x.xml" the text is "ADFC-CREATE_TASKFLOW_ID_FAILED:
   * Cannot create a task flow id from 'a b' in document /x.xml."
   */
  CREATE_TASKFLOW_ID_FAILED("Cannot create a task flow id from ''{0}'' in document {1}."),
  CYCLIC_TEMPLATE_REF("Template {0} of task flow {1} refers back to itself."),
  DEFAULT_ACTIVITY_DOES_NOT_EXIST("Default activity {0} of task flow {1} does not exist."),
  DTRT_NOT_SUPPORTED("Document {0} cannot be edited."),
  EMPTY_PAGEFLOW_STACK("The page flow stack is empty."),
  FINALIZER_EXCEPTION("The task flow finalizer failed."),
  INCORRECT_URL_PARAM_CONVERTER_TYPE("URL parameter converter {0} is not a UrlParameterConverter."),
  INITIALIZER_EXCEPTION("The task flow initializer failed."),
  INVALID_DEFAULT_ACTIVITY_ID("Invalid default activity id {0}."),
  INVALID_REMOTE_TASK_FLOW_RETURN("No remote task flow call is outstanding."),
  INVALID_REQUEST_STATE("The controller state of the request is invalid."),
  /**
   * Placeholders are filled by index, not by their place in the text, so the first argument is the
   * called task flow even though {1} is printed first.
   */
  INVALID_RETURN_ID("Returning task flow {1} is not the called task flow {0}."),
  INVALID_SET_VIEW_ID_PHASE("The view id can only be set in the invoke application phase."),
  INVALID_STACK_ID("Invalid page flow stack entry."),
  INVALID_STATE_ID("The controller state token is invalid."),
  INVALID_STATE_ID_TIMEOUT("The controller state token is invalid: the session has timed out."),
  INVALID_TASKFLOW_ID("Invalid task flow id."),
  INVALID_VIEW_ID("{0} is not a view activity."),
  /**
   * Needs three arguments; any placeholder beyond the array given is printed as written, so two
   * arguments leave a literal {2}.
   */
  INVOKE_METHOD_FAILED("Method {0} failed: {1} ({2})."),
  METADATA_NOT_FOUND("Metadata document {0} was not found."),
  NO_ACTIVITIES_SPECIFIED("Task flow {0} has no activities."),
  NO_ACTIVITY_METADATA("Activity {0} has no metadata."),
  NULL_BACKING_BEAN_SCOPE_ID("A backing bean scope id is required."),
  NULL_URL_PARAM_CONVERTER("The URL parameter converter is null."),
  NULL_WINDOW_ID("No window id is available."),
  OBJECT_ALREADY_RELEASED("{0} has already been released."),
  PARAMETER_COPY_FAILED("A parameter passed by value could not be copied."),
  REMOTE_TASKFLOW_ID_NULL("The remote task flow id is null."),
  REMOTE_TASKFLOW_NOT_ALLOWED("A remote task flow can only be called from a root view port."),
  REQUEST_NOT_INITIALIZED("The controller is not initialized for this request."),
  ROUTING_FAILED("Routing failed: {0}"),
  SAVE_POINT_DATA_SOURCE_NOT_FOUND("No javax.sql.DataSource named {0} was found in JNDI for save points."),
  SAVE_POINT_NOT_FOUND("Save point {0} does not exist or has expired."),
  SAVE_POINT_NO_DATA_SOURCE("No data source for save points is configured (setting SAVEPOINT_DATASOURCE)."),
  SAVE_POINT_READ_FAILED("Save point {0} cannot be read."),
  SAVE_POINT_REMOVE_FAILED("Save point {0} cannot be removed."),
  SAVE_POINT_STORE_FAILED("Save point {0} cannot be stored."),
  SAVE_POINT_TABLE_CREATE_FAILED("The save point table cannot be created in data source {0}."),
  STATE_ID_RELEASED("The controller state has been released."),
  TASKFLOW_CALL_ID_EL_NULL("Expression {0} of task flow call {1} gave no task flow id."),
  TASKFLOW_DOCUMENT_NOT_FOUND("The request names no task flow document."),
  TASKFLOW_ID_NOT_FOUND("The request names no task flow id."),
  TASKFLOW_ID_NULL("The task flow id is null."),
  TASKFLOW_NOT_FOUND("Task flow definition {0} was not found."),
  /**
   * Both apostrophes around {1} are doubled; a single pair would quote the placeholder and print
   * "{1}" itself instead of the permission.
   */
  TASKFLOW_PERMISSION_DENIED("User {0} lacks permission ''{1}'' on task flow {2}."),
  TASKFLOW_REENTRY_FORBIDDEN("Task flow {0} does not allow reentry."),
  TRANSACTION_ALREADY_OPEN("Task flow {0} needs a new transaction, but one is already open."),
  TRANSACTION_REQUIRED("Task flow {0} needs an existing transaction, but none is open."),
  TRANSPORT_NOT_SECURE("Task flow {0} needs transport guarantee {1}, but the request is not secure (HTTPS)."),
  UNHANDLED_EXCEPTION("Unhandled exception."),
  UNKNOWN_ACTIVITY_TYPE("Unknown activity type."),
  UNKNOWN_TRANSACTION_TYPE("Unknown transaction type."),
  URL_ENCODE_FAILED("Cannot encode the URL {0}."),
  URL_NULL("The URL of the url-view activity is missing."),
  URL_REMOTE_ENCODE_FAILED("Cannot encode the remote task flow URL {0}."),
  URL_REMOTE_RETURN_ENCODE_FAILED("Cannot encode the remote task flow return URL {0}."),
  VIEWPORT_CANNOT_CREATE("The view port cannot be created."),
  VIEWPORT_CANNOT_EXECUTE_ACTIVITY_TYPE("The view port cannot run activities of type {0}."),
  VIEWPORT_FRAGMENTS("Task flow {0} uses page fragments and cannot run in a root view port."),
  VIEWPORT_NO_ROOT("No root view port exists."),
  WINDOW_ALREADY_CLOSED("Window {0} has already been closed."),
  WRONG_ROOT_TAG("Wrong root element {0} in document {1}.");

  private ExceptionKey(String message)
  {
    mMessage = message;
  }

  /**
   * Returns the message of this key with the arguments filled in.
   * @param args the arguments, may be null
   */
  public String getMessage(Object[] args)
  {
    // A null array becomes an empty one, so every placeholder appears as written, e.g.
    // TASKFLOW_NOT_FOUND gives "ADFC-TASKFLOW_NOT_FOUND: Task flow definition {0} was not found.";
    // the prefix adds only letters, underscores, "ADFC-" and ": ", so it brings in no placeholder
    // or quote.
    return MessageFormat.format("ADFC-" + name() + ": " + mMessage,
                                (args == null) ? new Object[0] : args);
  }

  /**
   * The pattern without the prefix; number arguments are formatted for the default locale, so a
   * Long 1234 prints as "1,234" in an English locale.
   */
  private final String mMessage;
}
