/*
 * Holds a fixed list of translators.
 */
package translation

class TranslatorHolder(val translators: List<AbstractTranslator>)
