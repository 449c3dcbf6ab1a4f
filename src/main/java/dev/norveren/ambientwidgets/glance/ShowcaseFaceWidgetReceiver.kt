package dev.norveren.ambientwidgets.glance

class ShowcaseFaceWidgetReceiver : FaceWidgetReceiver(ShowcaseFaceWidget())
