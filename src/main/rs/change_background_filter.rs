/*
 * The script that BackgroundScript loads (change_background_filter). BackgroundScript binds no
 * global, invoke or kernel of it, so it declares none.
 */
#pragma version(1)
#pragma rs java_package_name(photoeditor.fishlens)
