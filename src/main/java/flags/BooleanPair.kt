package flags

/**
 * Пара логических флагов.
 * @param firstFlag - Первый флаг (по умолчанию false)
 * @param secondFlag - Второй флаг (по умолчанию false)
 */
class BooleanPair(
    val firstFlag: Boolean = false,
    val secondFlag: Boolean = false
)
