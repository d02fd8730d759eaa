package app.xml;

/**
 * ApiResponse whose result callers read back after the request. Callers name it result, value,
 * data, elements, values or responseData; all are the object the last parse(Document) produced.
 */
public abstract class GenericApiResponseParser<T> extends ApiResponse<T> {

    public T getResult() {
        return getParsed();
    }

    public T getValue() {
        return getParsed();
    }

    public T getData() {
        return getParsed();
    }

    public T getElements() {
        return getParsed();
    }

    public T getValues() {
        return getParsed();
    }

    public T getResponseData() {
        return getParsed();
    }
}
