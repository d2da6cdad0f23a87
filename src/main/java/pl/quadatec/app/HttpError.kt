package pl.quadatec.app

/** Wyjątek API niosący kod HTTP. */
class HttpError(val code: Int, message: String) : Exception(message)
