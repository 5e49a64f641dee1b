/*
 * Fixed error flag and message holder, since only the constructor assigns them; toString shows
 * both, e.g. Result(false, null) gives "error:false, message:null".
 */
package umsp.hfes.client;

final class Result implements IResult {
    private boolean _error;
    private String _message;

    public Result(final boolean error, final String message) {
        _error = error;
        _message = message;
    }

    @Override
    public boolean error() {
        return _error;
    }

    @Override
    public String message() {
        return _message;
    }

    @Override
    public String toString() {
        return String.format("error:%s, message:%s", _error, _message);
    }
}
