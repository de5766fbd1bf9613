package com.melberel.jjk.domain.client.shell;

import org.joml.Vector3f;

/**
 * Sphere and plane intersection helpers for painting the shell. All of them work on
 * flat components or caller-supplied vectors and allocate nothing.
 */
public final class ShellMath {
    /**
     * Direction {@code (nx,ny,nz)} from origin {@code (ox,oy,oz)} intersected with a sphere
     * of radius {@code rr} centred at zero, as the distance along that ray. {@code NaN}
     * when the ray misses. The direction must be a unit vector.
     */
    public static float rayToShell(float ox, float oy, float oz,
                                   float nx, float ny, float nz, float rr) {
        // With a unit direction the quadratic's a term is 1, so half-b and c are enough; disc is
        // the quarter discriminant.
        float b = ox * nx + oy * ny + oz * nz;
        float c = ox * ox + oy * oy + oz * oz - rr * rr;
        float disc = b * b - c;
        if (disc < 0f) {
            // Origin outside the sphere and aimed past it: no intersection.
            return Float.NaN;
        }
        // The far root is taken; from inside the sphere it is the only positive hit, and from
        // outside the result can be negative when the sphere lies behind the origin.
        return -b + (float) Math.sqrt(disc);
    }

    /** Vector overload of {@link #rayToShell(float, float, float, float, float, float, float)}. */
    public static float rayToShell(Vector3f o, Vector3f n, float rr) {
        return rayToShell(o.x, o.y, o.z, n.x, n.y, n.z, rr);
    }

    /**
     * The distance along a ray to the plane {@code y = planeY}. {@code oy} is the
     * ray origin's height, {@code ny} the direction's. Returns {@code NaN} for a
     * near-horizontal ray or when the plane lies behind the origin.
     */
    public static float rayToPlane(float oy, float ny, float planeY) {
        if (Math.abs(ny) < 1.0E-5F) {
            return Float.NaN;
        }
        float t = (planeY - oy) / ny;
        // A zero result, with the origin exactly on the plane, also counts as a miss.
        return t > 0f ? t : Float.NaN; // behind the origin
    }

    /**
     * Projects point {@code pv} seen from {@code o} onto the shell of radius {@code rr}.
     *
     * <p>Writes the point into {@code out} and returns a scale: {@code 1} when {@code pv}
     * lies inside the shell (drawn where it is), {@code t / dist} when it lies beyond it
     * (moved in to the shell), or {@code NaN} - with {@code out} untouched - when the
     * ray misses or {@code pv} coincides with {@code o}.
     */
    public static float project(Vector3f o, Vector3f pv, float rr, Vector3f out) {
        float dx = pv.x - o.x;
        float dy = pv.y - o.y;
        float dz = pv.z - o.z;
        float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Below this distance the direction cannot be normalised reliably, so the call gives up.
        if (dist < 1.0E-4F) {
            return Float.NaN; // no direction to project by
        }
        dx /= dist;
        dy /= dist;
        dz /= dist;
        float t = rayToShell(o.x, o.y, o.z, dx, dy, dz, rr);
        if (Float.isNaN(t) || t < 0f) {
            return Float.NaN;
        }
        // The far hit lies at or past pv, so pv is still inside the sphere along this ray.
        if (t >= dist) {
            out.set(pv);
            return 1f; // inside the shell: the point itself is the projection
        }
        out.set(o.x + dx * t, o.y + dy * t, o.z + dz * t);
        // The scale is below 1 here, shrinking far bodies in proportion; for example a shell hit
        // at 30 for a body at 120 gives 0.25.
        return t / dist;
    }

    /** Orthonormal basis perpendicular to unit normal {@code n}, written into {@code u,w}. */
    public static void basis(Vector3f n, Vector3f u, Vector3f w) {
        // Crossing with whichever axis is far from n avoids a near-zero cross product when n is
        // almost vertical.
        if (Math.abs(n.y) < 0.9F) {
            u.set(0, 1, 0).cross(n).normalize();
        } else {
            u.set(1, 0, 0).cross(n).normalize();
        }
        // With n and u unit length and perpendicular, w comes out unit length with no further
        // normalisation.
        w.set(n).cross(u);
    }

    private ShellMath() {}
}
