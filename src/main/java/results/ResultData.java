package results;

/**
 * What callbacks.ResultCallback receives. Nothing in the app uses either.
 */
public class ResultData {
}
