// Stand-in for StickyIndex's FastScrollerLabelPublisher (br.com.stickyindex), which no registry
// serves: implemented by an adapter to give FastScroller the label of a position.
package br.com.stickyindex.view;

public interface FastScrollerLabelPublisher {
    String getLabel(int index);
}
