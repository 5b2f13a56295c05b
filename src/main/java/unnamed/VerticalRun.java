/*
 * Computes a widget's vertical placement within a node-based layout solver. resolve() wires the
 * top node (start), bottom node (end), baseline node (dimension) and height node (sizeNode) to
 * nodes of the parent, of anchored widgets or of the widget's own horizontal run.
 * applyConstraints() then turns resolved neighbours into concrete values, and applyToWidget()
 * copies the resolved top into the widget's y. A measured widget with a known height gets fixed
 * offsets; otherwise links are scaled by sizeNode or baselineDimension, and a widget anchored top
 * and bottom outside a chain becomes a CENTER run placed by bias.
 */
package unnamed;

public class VerticalRun extends DependencyRun {
    /**
     * Baseline node of this run: the constructor types it BASELINE, and resolve() places it at
     * start plus the widget's baseline distance.
     */
    public AnchorNode dimension;
    /**
     * Set in resolve() only while the height is unresolved and the widget has a baseline; it is
     * the scale source for the scaled baseline links.
     */
    public DimensionNode baselineDimension = null;

    public VerticalRun(LayoutWidget layoutWidget) {
        super(layoutWidget);
        AnchorNode baselineNode = new AnchorNode(this);
        this.dimension = baselineNode;
        this.baselineDimension = null;
        AnchorNode startNode = this.start;
        startNode.type = AnchorNode.NodeType.TOP;
        AnchorNode endNode = this.end;
        endNode.type = AnchorNode.NodeType.BOTTOM;
        baselineNode.type = AnchorNode.NodeType.BASELINE;
        this.orientation = 1;
    }

    /**
     * resolve() registers this run as a dependent or update delegate of the nodes whose values it
     * needs, and this method derives the run's own values from them. START and END runs first
     * update through the superclass, then continue to the size and position work below. A CENTER
     * run is handled entirely by updateRunCenter with the widget's top and bottom anchors, and the
     * method returns.
     */
    @Override
    public void applyConstraints(ResolutionContext resolutionContext) {
        DependencyRun.RunType currentType = this.runType;
        if (currentType == DependencyRun.RunType.START) {
            updateRunStart(resolutionContext);
        } else if (currentType == DependencyRun.RunType.END) {
            updateRunEnd(resolutionContext);
        } else if (currentType == DependencyRun.RunType.CENTER) {
            updateRunCenter(resolutionContext, this.widget.topAnchor, this.widget.bottomAnchor, 1);
            return;
        }
        AnchorNode dimensionSize = this.sizeNode;
        // Height is derived here only when sizeNode is ready, still unresolved and
        // MATCH_CONSTRAINT. matchDefaultHeight 2 takes a share of the parent's height, 3 follows
        // the width through the dimension ratio, and other modes are left to the code below.
        if (dimensionSize.ready && !dimensionSize.resolved && this.dimensionBehaviour == LayoutWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
            LayoutWidget layoutWidget = this.widget;
            int heightMode = layoutWidget.matchDefaultHeight;
            if (heightMode != 2) {
                if (heightMode == 3 && layoutWidget.horizontalRun.sizeNode.resolved) {
                    // ratioSide -1 and 1 divide the resolved width by the ratio, 0 multiplies by
                    // it, and any other value gives 0; adding 0.5 before the int cast rounds.
                    // Example: width 300 with ratio 1.5 gives 200 for side -1 and 450 for side 0.
                    int ratioSide = layoutWidget.getDimensionRatioSide();
                    int ratioSize;
                    if (ratioSide == -1) {
                        LayoutWidget ratioWidget = this.widget;
                        ratioSize = (int) ((ratioWidget.horizontalRun.sizeNode.value / ratioWidget.getDimensionRatio()) + 0.5f);
                    } else if (ratioSide != 0) {
                        ratioSize = ratioSide != 1 ? 0 : (int) ((layoutWidget.horizontalRun.sizeNode.value / layoutWidget.getDimensionRatio()) + 0.5f);
                    } else {
                        LayoutWidget ratioWidget = this.widget;
                        ratioSize = (int) ((ratioWidget.horizontalRun.sizeNode.value * ratioWidget.getDimensionRatio()) + 0.5f);
                    }
                    this.sizeNode.resolveTo(ratioSize);
                }
            } else {
                LayoutWidget parent = layoutWidget.getParent();
                if (parent != null) {
                    AnchorNode parentSize = parent.verticalRun.sizeNode;
                    if (parentSize.resolved) {
                        // Parent height 400 with percentHeight 0.25 gives (int)(100 + 0.5) = 100;
                        // nothing happens until the parent's height is resolved.
                        this.sizeNode.resolveTo((int) ((parentSize.value * this.widget.percentHeight) + 0.5f));
                    }
                }
            }
        }
        AnchorNode startNode = this.start;
        if (startNode.ready) {
            AnchorNode endNode = this.end;
            if (endNode.ready) {
                if (startNode.resolved && endNode.resolved && this.sizeNode.resolved) {
                    return;
                }
                if (!this.sizeNode.resolved && this.dimensionBehaviour == LayoutWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                    LayoutWidget owner = this.widget;
                    // With matchDefaultWidth 0 outside a vertical chain, the height fills the gap
                    // between the first top and bottom targets. resolve() stores end margins
                    // negated, so adding one subtracts the bottom margin. Example: top target 100
                    // with margin 8 and bottom target 500 with margin -8 give start 108, end 492
                    // and height 384.
                    if (owner.matchDefaultWidth == 0 && !owner.isInVerticalChain()) {
                        AnchorNode startTarget = (AnchorNode) this.start.targets.get(0);
                        AnchorNode endTarget = (AnchorNode) this.end.targets.get(0);
                        int targetValue = startTarget.value;
                        AnchorNode topNode = this.start;
                        int startValue = topNode.margin + targetValue;
                        int endValue = endTarget.value + this.end.margin;
                        topNode.resolveTo(startValue);
                        this.end.resolveTo(endValue);
                        this.sizeNode.resolveTo(endValue - startValue);
                        return;
                    }
                }
                // matchConstraintsType 1 caps the available gap at sizeNode.maxValue, taking the
                // smaller value. Example: a gap of 384 with maxValue 300 resolves the height to
                // 300.
                if (!this.sizeNode.resolved && this.dimensionBehaviour == LayoutWidget.DimensionBehaviour.MATCH_CONSTRAINT && this.matchConstraintsType == 1 && this.start.targets.size() > 0 && this.end.targets.size() > 0) {
                    AnchorNode startTarget = (AnchorNode) this.start.targets.get(0);
                    int available = (((AnchorNode) this.end.targets.get(0)).value + this.end.margin) - (startTarget.value + this.start.margin);
                    DimensionNode limitNode = this.sizeNode;
                    int maxValue = limitNode.maxValue;
                    if (available < maxValue) {
                        this.sizeNode.resolveTo(available);
                    } else {
                        limitNode.resolveTo(maxValue);
                    }
                }
                // With a known height, start is placed in the gap by the vertical bias, and end
                // follows at start plus height. Example: a gap from 108 to 492 with height 300 and
                // bias 0.5 gives (int)(108.5 + 84 × 0.5) = 150, and end 450.
                if (this.sizeNode.resolved && this.start.targets.size() > 0 && this.end.targets.size() > 0) {
                    AnchorNode startTarget = (AnchorNode) this.start.targets.get(0);
                    AnchorNode endTarget = (AnchorNode) this.end.targets.get(0);
                    int startValue = startTarget.value + this.start.margin;
                    int endValue = endTarget.value + this.end.margin;
                    float bias = this.widget.getVerticalBias();
                    // When both edges target the same node, margins are ignored and bias is forced
                    // to 0.5, centring the widget on that node: target 200 with height 100 gives
                    // start 150 and end 250.
                    if (startTarget == endTarget) {
                        startValue = startTarget.value;
                        endValue = endTarget.value;
                        bias = 0.5f;
                    }
                    this.start.resolveTo((int) (startValue + 0.5f + (((endValue - startValue) - this.sizeNode.value) * bias)));
                    this.end.resolveTo(this.start.value + this.sizeNode.value);
                }
            }
        }
    }

    /**
     * Writes only the top position; an unresolved start leaves y unchanged.
     */
    @Override
    public void applyToWidget() {
        AnchorNode startNode = this.start;
        if (startNode.resolved) {
            this.widget.setY(startNode.value);
        }
    }

    /**
     * Detaches the run from its group, clears all four nodes and marks the run unresolved before
     * another pass.
     */
    @Override
    public void reset() {
        this.runGroup = null;
        this.start.clear();
        this.end.clear();
        this.dimension.clear();
        this.sizeNode.clear();
        this.runResolved = false;
    }

    /**
     * Returns false only when the height is MATCH_CONSTRAINT with a non-zero matchDefaultHeight,
     * such as the percent mode 2 or the ratio mode 3; every other combination returns true.
     */
    @Override
    public boolean isDependent() {
        if (this.dimensionBehaviour != LayoutWidget.DimensionBehaviour.MATCH_CONSTRAINT || this.widget.matchDefaultHeight == 0) {
            return true;
        }
        return false;
    }

    /**
     * A measured widget's height resolves sizeNode directly, and fixed-offset links are then added
     * before an early return. Otherwise sizeNode's own sources are wired, and the edges are linked
     * through scaled targets that wait on sizeNode or baselineDimension.
     */
    @Override
    public void resolve() {
        LayoutWidget layoutWidget = this.widget;
        AnchorNode endNode = this.end;
        if (layoutWidget.measured) {
            this.sizeNode.resolveTo(layoutWidget.getHeight());
        }
        if (!this.sizeNode.resolved) {
            this.dimensionBehaviour = layoutWidget.getVerticalBehaviour();
            LayoutWidget owner = this.widget;
            if (owner.hasBaseline()) {
                this.baselineDimension = new RatioDependency(this);
            }
            LayoutWidget.DimensionBehaviour behaviour = this.dimensionBehaviour;
            if (behaviour != LayoutWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                // MATCH_PARENT under a FIXED-height parent resolves at once: parent height 600
                // with margins 16 and 16 gives 568, and the edges hang off the parent's edges by
                // those margins.
                if (behaviour == LayoutWidget.DimensionBehaviour.MATCH_PARENT) {
                    LayoutWidget parent = this.widget.getParent();
                    if (parent != null && parent.getVerticalBehaviour() == LayoutWidget.DimensionBehaviour.FIXED) {
                        int height = (parent.getHeight() - this.widget.topAnchor.getMargin()) - this.widget.bottomAnchor.getMargin();
                        addTarget(this.start, parent.verticalRun.start, this.widget.topAnchor.getMargin());
                        addTarget(endNode, parent.verticalRun.end, -this.widget.bottomAnchor.getMargin());
                        this.sizeNode.resolveTo(height);
                        return;
                    }
                }
                if (this.dimensionBehaviour == LayoutWidget.DimensionBehaviour.FIXED) {
                    this.sizeNode.resolveTo(owner.getHeight());
                }
            }
        } else if (this.dimensionBehaviour == LayoutWidget.DimensionBehaviour.MATCH_PARENT) {
            // The height is already known and the run is MATCH_PARENT, so only the edge links to a
            // FIXED parent are added; dimensionBehaviour is not refreshed in this branch.
            LayoutWidget parent = this.widget.getParent();
            if (parent != null && parent.getVerticalBehaviour() == LayoutWidget.DimensionBehaviour.FIXED) {
                addTarget(this.start, parent.verticalRun.start, this.widget.topAnchor.getMargin());
                addTarget(endNode, parent.verticalRun.end, -this.widget.bottomAnchor.getMargin());
                return;
            }
        }
        AnchorNode dimensionSize = this.sizeNode;
        if (dimensionSize.resolved) {
            LayoutWidget measuredWidget = this.widget;
            if (measuredWidget.measured) {
                // Throughout this method anchors[2], anchors[3] and anchors[4] are paired with
                // start, end and the baseline node respectively.
                if (measuredWidget.anchors[2].target != null && this.widget.anchors[3].target != null) {
                    // Inside a vertical chain only the margins are recorded and no targets are
                    // linked here; outside one, each edge links to its target node and both nodes
                    // are flagged delegateToRun.
                    if (this.widget.isInVerticalChain()) {
                        this.start.margin = this.widget.anchors[2].getMargin();
                        endNode.margin = -this.widget.anchors[3].getMargin();
                    } else {
                        AnchorNode topTarget = nodeFor(this.widget.anchors[2]);
                        if (topTarget != null) {
                            addTarget(this.start, topTarget, this.widget.anchors[2].getMargin());
                        }
                        AnchorNode bottomTarget = nodeFor(this.widget.anchors[3]);
                        if (bottomTarget != null) {
                            addTarget(endNode, bottomTarget, -this.widget.anchors[3].getMargin());
                        }
                        this.start.delegateToRun = true;
                        endNode.delegateToRun = true;
                    }
                    if (this.widget.hasBaseline()) {
                        addTarget(this.dimension, this.start, this.widget.getBaselineDistance());
                        return;
                    }
                    return;
                } else if (this.widget.anchors[2].target != null) {
                    AnchorNode topTarget = nodeFor(this.widget.anchors[2]);
                    if (topTarget != null) {
                        addTarget(this.start, topTarget, this.widget.anchors[2].getMargin());
                        addTarget(endNode, this.start, this.sizeNode.value);
                        if (this.widget.hasBaseline()) {
                            addTarget(this.dimension, this.start, this.widget.getBaselineDistance());
                            return;
                        }
                        return;
                    }
                    return;
                } else if (this.widget.anchors[3].target != null) {
                    AnchorNode bottomTarget = nodeFor(this.widget.anchors[3]);
                    if (bottomTarget != null) {
                        addTarget(endNode, bottomTarget, -this.widget.anchors[3].getMargin());
                        addTarget(this.start, endNode, -this.sizeNode.value);
                    }
                    if (this.widget.hasBaseline()) {
                        addTarget(this.dimension, this.start, this.widget.getBaselineDistance());
                        return;
                    }
                    return;
                } else if (this.widget.anchors[4].target != null) {
                    AnchorNode baselineTarget = nodeFor(this.widget.anchors[4]);
                    if (baselineTarget != null) {
                        addTarget(this.dimension, baselineTarget, 0);
                        addTarget(this.start, this.dimension, -this.widget.getBaselineDistance());
                        addTarget(endNode, this.start, this.sizeNode.value);
                        return;
                    }
                    return;
                } else if ((this.widget instanceof GuideWidget) || this.widget.getParent() == null || this.widget.getAnchor(WidgetAnchor.AnchorType.CENTER).target != null) {
                    return;
                } else {
                    addTarget(this.start, this.widget.getParent().verticalRun.start, this.widget.getY());
                    addTarget(endNode, this.start, this.sizeNode.value);
                    if (this.widget.hasBaseline()) {
                        addTarget(this.dimension, this.start, this.widget.getBaselineDistance());
                        return;
                    }
                    return;
                }
            }
        }
        if (!dimensionSize.resolved && this.dimensionBehaviour == LayoutWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
            LayoutWidget ratioWidget = this.widget;
            int heightMode = ratioWidget.matchDefaultHeight;
            // sizeNode waits on the parent's height node, and start and end become dependents of
            // sizeNode so they are revisited once the height is set.
            if (heightMode == 2) {
                LayoutWidget parent = ratioWidget.getParent();
                if (parent != null) {
                    AnchorNode parentSize = parent.verticalRun.sizeNode;
                    this.sizeNode.targets.add(parentSize);
                    parentSize.dependents.add(this.sizeNode);
                    AnchorNode dependentSize = this.sizeNode;
                    dependentSize.delegateToRun = true;
                    dependentSize.dependents.add(this.start);
                    this.sizeNode.dependents.add(endNode);
                }
            } else if (heightMode == 3 && !ratioWidget.isInVerticalChain() && this.widget.matchDefaultWidth != 3) {
                AnchorNode horizontalSize = this.widget.horizontalRun.sizeNode;
                this.sizeNode.targets.add(horizontalSize);
                horizontalSize.dependents.add(this.sizeNode);
                AnchorNode dependentSize = this.sizeNode;
                dependentSize.delegateToRun = true;
                dependentSize.dependents.add(this.start);
                this.sizeNode.dependents.add(endNode);
            }
        } else {
            // Here the height is either known or not MATCH_CONSTRAINT, and the run itself becomes
            // a dependent of sizeNode.
            this.sizeNode.addDependent(this);
        }
        // A run anchored top and bottom outside a chain depends on both target nodes and becomes
        // CENTER, so applyConstraints positions it through updateRunCenter; the baseline follows
        // start, scaled by baselineDimension.
        if (this.widget.anchors[2].target != null && this.widget.anchors[3].target != null) {
            if (this.widget.isInVerticalChain()) {
                this.start.margin = this.widget.anchors[2].getMargin();
                endNode.margin = -this.widget.anchors[3].getMargin();
            } else {
                AnchorNode topTarget = nodeFor(this.widget.anchors[2]);
                AnchorNode bottomTarget = nodeFor(this.widget.anchors[3]);
                if (topTarget != null) {
                    topTarget.addDependent(this);
                }
                if (bottomTarget != null) {
                    bottomTarget.addDependent(this);
                }
                this.runType = DependencyRun.RunType.CENTER;
            }
            if (this.widget.hasBaseline()) {
                addScaledTarget(this.dimension, this.start, 1, this.baselineDimension);
            }
        } else if (this.widget.anchors[2].target != null) {
            AnchorNode topTarget = nodeFor(this.widget.anchors[2]);
            if (topTarget != null) {
                addTarget(this.start, topTarget, this.widget.anchors[2].getMargin());
                // end follows start by one times sizeNode, so it resolves only after the height
                // does.
                addScaledTarget(endNode, this.start, 1, this.sizeNode);
                if (this.widget.hasBaseline()) {
                    addScaledTarget(this.dimension, this.start, 1, this.baselineDimension);
                }
                // A ratio height beside a MATCH_CONSTRAINT width listens to the width's size node
                // with this run as updateDelegate, feeding the ratio branch of applyConstraints.
                if (this.dimensionBehaviour == LayoutWidget.DimensionBehaviour.MATCH_CONSTRAINT && this.widget.getDimensionRatio() > 0.0f && this.widget.horizontalRun.dimensionBehaviour == LayoutWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                    this.widget.horizontalRun.sizeNode.dependents.add(this.sizeNode);
                    this.sizeNode.targets.add(this.widget.horizontalRun.sizeNode);
                    this.sizeNode.updateDelegate = this;
                }
            }
        } else if (this.widget.anchors[3].target != null) {
            AnchorNode bottomTarget = nodeFor(this.widget.anchors[3]);
            if (bottomTarget != null) {
                addTarget(endNode, bottomTarget, -this.widget.anchors[3].getMargin());
                addScaledTarget(this.start, endNode, -1, this.sizeNode);
                if (this.widget.hasBaseline()) {
                    addScaledTarget(this.dimension, this.start, 1, this.baselineDimension);
                }
            }
        } else if (this.widget.anchors[4].target != null) {
            AnchorNode baselineTarget = nodeFor(this.widget.anchors[4]);
            if (baselineTarget != null) {
                addTarget(this.dimension, baselineTarget, 0);
                // start sits one baselineDimension above the baseline node, and end sits one
                // height below start.
                addScaledTarget(this.start, this.dimension, -1, this.baselineDimension);
                addScaledTarget(endNode, this.start, 1, this.sizeNode);
            }
        } else if (!(this.widget instanceof GuideWidget) && this.widget.getParent() != null) {
            AnchorNode parentStart = this.widget.getParent().verticalRun.start;
            addTarget(this.start, parentStart, this.widget.getY());
            addScaledTarget(endNode, this.start, 1, this.sizeNode);
            if (this.widget.hasBaseline()) {
                addScaledTarget(this.dimension, this.start, 1, this.baselineDimension);
            }
            if (this.dimensionBehaviour == LayoutWidget.DimensionBehaviour.MATCH_CONSTRAINT && this.widget.getDimensionRatio() > 0.0f && this.widget.horizontalRun.dimensionBehaviour == LayoutWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                this.widget.horizontalRun.sizeNode.dependents.add(this.sizeNode);
                this.sizeNode.targets.add(this.widget.horizontalRun.sizeNode);
                this.sizeNode.updateDelegate = this;
            }
        }
        // A height with no source nodes is marked ready at once, which lets the size step in
        // applyConstraints proceed.
        if (this.sizeNode.targets.size() == 0) {
            this.sizeNode.ready = true;
        }
    }

    /**
     * Lighter than reset(): it keeps runGroup and sizeNode's links, clears start, end and the
     * baseline node and forces each unresolved, and only drops sizeNode's resolved flag.
     */
    public void resetAll() {
        this.runResolved = false;
        this.start.clear();
        this.start.resolved = false;
        this.end.clear();
        this.end.resolved = false;
        this.dimension.clear();
        this.dimension.resolved = false;
        this.sizeNode.resolved = false;
    }

    @Override
    public String toString() {
        return "VerticalRun " + this.widget.getDebugName();
    }
}
