package app.model

/**
 * The currencies a purchase price or a value can be given in, by their ISO 4217 codes; the
 * code is what is stored (Currency.valueOf reads it back). UNDEFINED is no currency.
 */
enum class Currency {
    UNDEFINED,
    AUD,
    BGN,
    BRL,
    CAD,
    CHF,
    CNY,
    CZK,
    DKK,
    EUR,
    GBP,
    HKD,
    HRK,
    HUF,
    INR,
    ISK,
    JPY,
    KRW,
    MXN,
    NOK,
    NZD,
    PLN,
    RON,
    RUB,
    SEK,
    SGD,
    TRY,
    USD,
    ZAR
}
