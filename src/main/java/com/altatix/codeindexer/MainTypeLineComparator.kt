package com.altatix.codeindexer

// Orders main types by their line number.
internal class MainTypeLineComparator : Comparator<CodeIndexRepository.MainType> {
    /**
     * Ascending by line; equal lines tie, so stable sorts keep input order.
     */
    override fun compare(a: CodeIndexRepository.MainType, b: CodeIndexRepository.MainType) = a.line.compareTo(b.line)
}
